/*
 * Runs once at process start. It measures the screen into static fields, registers ad test
 * devices, starts CMSMain with two flags read from string resources, sets up the global
 * ImageLoader and prepares drawable counts in Constants. The statics screenInches, inches, scale,
 * WIDTH and HEIGHT are all written by getScreenSizeInInches and can be read anywhere after
 * onCreate. ImageLoader has to be set up here, before any displayImage call such as the one in
 * ShareActivity.
 */
package com.zallalin.aplication.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zallalin.aplication.template.helpers.Constants;

public class UIApplication extends MultiDexApplication
{
    public static double screenInches;
    public static double inches;
    public static float scale;
    /**
     * Raw display width and height in pixels.
     */
    public static float WIDTH,HEIGHT;
    @Override
    public void onCreate()
    {
        super.onCreate();


        // Besides returning the diagonal, this call fills inches, scale, WIDTH and HEIGHT.
        screenInches = getScreenSizeInInches(getApplicationContext());

        // Device hashes registered with the ads SDK's AdSettings so those devices are treated as
        // test devices.
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");
        AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050");
        AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6");
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");
        AdSettings.addTestDevice("fbbc6bef1e400b99fdaf3d1c206f7dae");


        // Each flag is true only when its string resource equals "YES", ignoring case.
        CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

        initImageLoader();

        Constants.getInstance().countMyDrawables();
        // The four counts are bumped by one after countMyDrawables runs, so they add to whatever
        // it set.
        Constants.COUNT_EYES ++;
        Constants.COUNT_NOSE ++;
        Constants.COUNT_HEAD ++;
        Constants.COUNT_LIPS ++;

    }

    private void initImageLoader()
    {

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
        // but drops alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()

                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration.Builder builder =
                new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
              .memoryCache(new WeakMemoryCache());
        ImageLoaderConfiguration config = builder.build();

        ImageLoader.getInstance().init(config);
    }



    /**
     * Diagonal in inches from pixels and dpi. For example, 1080x1920 at 480 dpi gives wi = 2.25
     * and hi = 4.0, so sqrt(5.0625 + 16) ≈ 4.59.
     */
    public static double getScreenSizeInInches(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        int dens = displayMetrics.densityDpi;

        double wi = (double) width / dens;
        double hi = (double) height / dens;

        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);





        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A second diagonal from the Resources metrics. With the same screen: sqrt(1166400 +
        // 3686400) / 480 ≈ 4.59.
        inches= Math.sqrt(dm.widthPixels*dm.widthPixels+dm.heightPixels*dm.heightPixels)/dm.densityDpi;

        // larger screens get a bigger scale factor
        if(inches>9)
        {
            // Above 9 inches, scale is twice the density, and above 6 inches it is 1.5 times. A
            // 7-inch screen with density 2.0 therefore gets 3.0, and the 4.59-inch example keeps
            // its plain density.
            scale = dm.density*2;
        }
        else if(inches>6)
        {
            scale = (float) (dm.density*1.5);
        }
        else
        {
            scale =   dm.density;
        }
        Display display = windowManager.getDefaultDisplay();

        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();

        // The value returned comes from the first computation; inches is only stored.
        return Math.sqrt(x + y);
    }


}
