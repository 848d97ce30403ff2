package com.kovacnicaCmsLibrary;

import android.app.Activity;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CMS ad library's entry point, which no registry here serves. There is no CMS
 * server: what a server would deliver (native ads, settings) is handed in by a caller, and no
 * interstitial is ever shown, only remembered.
 */
public class CMSMain
{
    public interface CMSCallback
    {
        void cmsStarted();

        void nativeAvaiableForActionID(String actionID);

        void nativeDidClick(String adID);

        void takeoverADdisplayedForActionID(String actionID);

        void takeoverADhiddenForActionID(String actionID);
    }

    public static boolean fromServer;
    public static boolean crossPromotion;
    /** The action IDs that an interstitial was asked for, in order. */
    public static final List<String> interstitialsAsked = new ArrayList<>();
    private static final Map<String, CMSAd> nativeAds = new HashMap<>();
    private static final Map<String, String> values = new HashMap<>();
    private static CMSCallback callback;

    public static void startCMS(boolean fromServer, boolean crossPromotion)
    {
        CMSMain.fromServer = fromServer;
        CMSMain.crossPromotion = crossPromotion;
        if (callback != null)
            callback.cmsStarted();
    }

    public static void setCallback(CMSCallback callback)
    {
        CMSMain.callback = callback;
    }

    public static void addNativeAd(String actionID, CMSAd ad)
    {
        nativeAds.put(actionID, ad);
        if (callback != null)
            callback.nativeAvaiableForActionID(actionID);
    }

    public static void putValue(String key, String value)
    {
        values.put(key, value);
    }

    public static String getValue(String key)
    {
        return values.get(key);
    }

    public static CMSAd getNativeAdForActionID(Activity activity, String actionID)
    {
        return nativeAds.get(actionID);
    }

    public static void nativeAdUsed(Activity activity, String adID)
    {
        nativeAds.values().removeIf(ad -> ad.getAdID().equals(adID));
    }

    /** An ad that was shown is spent: with no fresh ad left, the screen drops its ad. */
    public static boolean shouldRemoveNativeAd()
    {
        return nativeAds.isEmpty();
    }

    public static void showInterstitialForActionID(Activity activity, String actionID)
    {
        interstitialsAsked.add(actionID);
    }
}
