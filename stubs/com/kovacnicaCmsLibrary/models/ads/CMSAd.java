package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;

import java.util.List;

/**
 * Stand-in for the CMS ad library's native ad: an id, a name, a call to action and a horizontal
 * image link, handed in by the caller instead of a server.
 */
public class CMSAd
{
    private final String adID;
    private final String name;
    private final String callToAction;
    private final String horizontalLink;

    public CMSAd(String adID, String name, String callToAction, String horizontalLink)
    {
        this.adID = adID;
        this.name = name;
        this.callToAction = callToAction;
        this.horizontalLink = horizontalLink;
    }

    public String getAdID()
    {
        return adID;
    }

    public String getName()
    {
        return name;
    }

    public String getCallToAction()
    {
        return callToAction;
    }

    public String splashHorizontalLink()
    {
        return horizontalLink;
    }

    /** A click on any of the views tells the activity, when it is a CMS callback. */
    public void registerViewForInteraction(final Activity activity, View adView, List<View> clickableViews)
    {
        for (View view : clickableViews)
        {
            view.setOnClickListener(v -> {
                if (activity instanceof CMSMain.CMSCallback)
                    ((CMSMain.CMSCallback) activity).nativeDidClick(adID);
            });
        }
    }

    public View mustIncludeView(Activity activity)
    {
        TextView label = new TextView(activity);
        label.setText("Ad");
        return label;
    }
}
