/*
 * Checks under Robolectric that starting the application leaves its static state in place. That
 * state is the screen size fields, ten ad test devices, the CMS flags, an initialised image
 * loader, and a sticker count of 3 for each kind.
 */
package com.zallalin.aplication.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallalin.aplication.template.helpers.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void startSetsUpScreenAdsCmsImageLoaderAndStickerCounts()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        assertTrue(UIApplication.WIDTH > 0 && UIApplication.HEIGHT > 0 && UIApplication.screenInches > 0);
        assertEquals(10, AdSettings.testDevices.size());
        assertFalse(CMSMain.fromServer);
        assertTrue(CMSMain.crossPromotion);
        assertTrue(ImageLoader.getInstance().isInited());
        // Two drawables of each kind, plus the 1 that the start adds.
        assertEquals(3, Constants.COUNT_EYES);
        assertEquals(3, Constants.COUNT_NOSE);
        assertEquals(3, Constants.COUNT_HEAD);
        assertEquals(3, Constants.COUNT_LIPS);
    }
}
