package com.zallalin.aplication.template;

import android.app.Activity;

import com.kovacnicaCmsLibrary.CMSMain;

/**
 * Base of both screens: the screen shown is the CMS callback. The callbacks are hooks that the
 * screens override.
 */
public class MasterActivity extends Activity implements CMSMain.CMSCallback
{
    @Override
    protected void onResume()
    {
        super.onResume();
        // The callback is set again on every resume, so the screen in front is the one that hears
        // from the CMS.
        CMSMain.setCallback(this);
    }

    /**
     * The callbacks below do nothing here; screens override the ones they need.
     */
    @Override
    public void cmsStarted()
    {
    }

    @Override
    public void nativeAvaiableForActionID(String actionID)
    {
    }

    @Override
    public void nativeDidClick(String adID)
    {
    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID)
    {
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID)
    {
    }
}
