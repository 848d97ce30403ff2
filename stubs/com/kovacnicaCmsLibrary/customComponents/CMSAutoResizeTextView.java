package com.kovacnicaCmsLibrary.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stand-in for the CMS ad library's text view: a plain TextView that layouts can hold. */
public class CMSAutoResizeTextView extends TextView
{
    public CMSAutoResizeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
