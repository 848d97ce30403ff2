/*
 * A dialog over the given activity that shows the stored message in txtMessage and closes when
 * btnOk is clicked. The text is set in onCreate, so it is applied when the dialog is first shown.
 */
package com.zallalin.aplication.template.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.zallalin.aplication.template.R;

/** A dialog that shows a message and closes on OK. */
public class CustomDialogOk extends Dialog
{
    private final String message;

    public CustomDialogOk(Activity activity, String message)
    {
        super(activity);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ok);
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
    }
}
