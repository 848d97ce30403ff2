/*
 * Shows the finished bitmap held by the Constants singleton and lets the user save it to the
 * gallery or pass it to one chosen share app, while also filling a native ad slot supplied through
 * CMSMain. Taps go through onClick, which sets the clicked flag so later taps are ignored until a
 * save or share callback (saveFinish, saveFailed, onShareTaskFinished) clears it. The back button
 * is the exception and clears the flag at once. Saving goes through a SaveHelper kept in a field
 * so that permission results can be forwarded to it. The ad slot is sized by moving guideline4:
 * nativeAvaiableForActionID raises it to the middle before showNativeAd fills the views, and
 * removeNativeAd hides the slot and moves the guideline back.
 */
package com.zallalin.aplication.template;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.ImageHelper;
import com.zallalin.aplication.template.helpers.NativeAdTitleFormat;
import com.zallalin.aplication.template.helpers.save.SaveHelper;
import com.zallalin.aplication.template.helpers.share.ShareManager;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends MasterActivity implements View.OnClickListener, SaveHelper.ISaveHelperInterface, ShareManager.IShareTaskStatus
{
    private ImageView back;
    private ImageView imagePreview;
    private ImageView gallery;
    private ImageView instagram;
    private ImageView facebook;
    private ImageView twitter;
    private ProgressBar progressBar;
    private View nativeAd;
    private LinearLayout llNativeItemRoot;
    private CMSAutoResizeTextView txtNativeAdTitle;
    private ImageView imgNativeAd;
    private RelativeLayout rlMustViewHolder;
    private CMSAutoResizeTextView txtNativeAdButtonTitle;
    /**
     * Its guidePercent splits the screen between the preview and the ad slot. It is 0.5 while an
     * ad is pending or shown, and removeNativeAd sets it back to its no-ad value.
     */
    Guideline guideline4;
    /**
     * Set true only after showNativeAd has filled the slot. While it is true,
     * nativeAvaiableForActionID ignores further notices. removeNativeAd sets it false.
     */
    boolean nativeShowed = false;
    private ProgressBar pgLoading;
    /**
     * Tap lock. It is set on the first tap and cleared only by the back case or by a save or share
     * callback, so a second tap during a save or share does nothing.
     */
    boolean clicked = false;




    /**
     * Must run after setContentView, or every lookup returns null. Most later code uses these
     * views without null checks.
     */
    private void findViews()
    {
        back = findViewById(R.id.imageView);
        imagePreview = findViewById(R.id.imagePreview);
        gallery = findViewById(R.id.gallery);
        instagram = findViewById(R.id.instagram);
        facebook = findViewById(R.id.facebook);
        twitter = findViewById(R.id.twitter);
        progressBar = findViewById(R.id.progressBar);
        nativeAd = findViewById(R.id.nativeAd);
        llNativeItemRoot = findViewById(R.id.llNativeItemRoot);
        txtNativeAdTitle = findViewById(R.id.txtNativeAdTitle);
        imgNativeAd = findViewById(R.id.imgNativeAd);
        rlMustViewHolder = findViewById(R.id.rlMustViewHolder);
        txtNativeAdButtonTitle= findViewById(R.id.txtNativeAdButtonTitle);
        pgLoading = findViewById(R.id.pgLoading);
        guideline4 = findViewById(R.id.guideline4);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        findViews();



        // The preview is taken from Constants.finishBitmap once, at creation. The click handlers
        // read that field again when tapped, so they save or share whatever it holds at that
        // moment.
        imagePreview.setImageBitmap(Constants.getInstance().finishBitmap);

        // Registered after findViews because the listeners are attached to the views it looked up.
        setOnClickListeners();


    }

    private void setOnClickListeners()
    {
        gallery.setOnClickListener(this);
        instagram.setOnClickListener(this);
        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    /**
     * actionID is ignored. When no ad is showing, the guideline is moved to half height and both
     * views are invalidated. The ad is then fetched and shown from a Runnable posted 10 ms later
     * on this thread's Handler, after the layout change has been requested.
     */
    @Override
    public void nativeAvaiableForActionID(String actionID)
    {
        if(!nativeShowed)
        {
            ((ConstraintLayout.LayoutParams) guideline4.getLayoutParams()).guidePercent = 0.5F;
            guideline4.invalidate();
            nativeAd.invalidate();
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    showNativeAd(CMSMain.getNativeAdForActionID(ShareActivity.this, getString(R.string.cms_native)));
                }
            }, 10);

        }

    }

    @Override
    public void onResume()
    {

        // The ShareManager singleton is told of every resume before the activity's own
        // super.onResume runs.
        ShareManager.getInstance().onResume();
        super.onResume();

    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID)
    {
        super.takeoverADdisplayedForActionID(actionID);
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID)
    {
        super.takeoverADhiddenForActionID(actionID);
    }

    @Override
    public void onClick(View v)
    {
        // Every tap while the lock is set is dropped, including back.
        if(!clicked)
        {


            clicked = true;
            switch (v.getId())
            {
            // Back gets no later callback, so the lock is released here before leaving.
            case R.id.imageView:
                clicked = false;
                onBackPressed();
                break;

            // A new SaveHelper is made on each tap and kept in the field so that
            // onRequestPermissionsResult can reach it. It reports back through saveStart,
            // saveFinish or saveFailed.
            case R.id.gallery:
                saveHelper = new SaveHelper( this);
                saveHelper.save(Constants.getInstance().finishBitmap);
                break;

            // Each share case sets up the ShareManager singleton with the bitmap, a store link
            // built from the package name, and the message and title strings. It then limits the
            // share to the one app package in the array, and onShareTaskFinished later releases
            // the lock.
            case R.id.facebook:
                ShareManager.getInstance().initShareManager(this, Constants.getInstance().finishBitmap, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                ShareManager.getInstance().shareViaSocialNetworks(new String[]{"com.facebook.katana"});
                break;

            case R.id.instagram:
                ShareManager.getInstance().initShareManager(this, Constants.getInstance().finishBitmap, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                ShareManager.getInstance().shareViaSocialNetworks(new String[]{"com.instagram.android"});
                break;

            case R.id.twitter:
                ShareManager.getInstance().initShareManager(this, Constants.getInstance().finishBitmap, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                ShareManager.getInstance().shareViaSocialNetworks(new String[]{"com.twitter.android"});

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Before the first gallery tap saveHelper is still null, so results are only passed on
        // once a save has been started.
        if (saveHelper != null)
        {
            saveHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);


        }
    }

    SaveHelper saveHelper;
    @Override
    public void saveStart()
    {

        // A null check guards progressBar in this callback and in the other save callbacks.
        if (progressBar != null)
        {
            progressBar.setVisibility( View.VISIBLE);


        }
    }

    @Override
    public void saveFinish()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility( View.GONE);


        }

        // On success the user gets a toast, then the save-or-share interstitial is requested, and
        // only then is the lock released.
        Toast.makeText(this, getString(R.string.imageSaved), Toast.LENGTH_SHORT).show();
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_save_or_share));
        clicked = false;

    }

    @Override
    public void saveFailed()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility( View.GONE);


        }
        // On failure the spinner is hidden and the lock released, with no toast and no
        // interstitial.
        clicked = false;
    }

    @Override
    public void onShareTaskFinished(boolean shareProcessStatus, String shareProcessMessage)
    {
        // Both arguments are ignored. Whether the share succeeded or not, the lock is released and
        // the same interstitial as after a save is requested.
        clicked = false;
        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_save_or_share));

    }

    /**
     * Fills the native ad views using colours and flags read from Constants. When the ad is null or
     * nativeFinish is not "YES", the ad slot is removed.
     */
    private void showNativeAd(CMSAd nativeAd)
    {
        // customise the ad content view
        if (nativeAd != null)
        {


                // The null test comes first so that a missing key skips the equals call and goes
                // to removeNativeAd.
                if (Constants.getInstance().getValue("nativeFinish") != null && Constants.getInstance().getValue("nativeFinish").equals("YES"))
                {

                    // Set before the views are filled, so any ad notice arriving from here on is
                    // ignored by nativeAvaiableForActionID.
                    nativeShowed = true;

                    this.nativeAd.setVisibility(View.VISIBLE);

                    // Colour values are stored without the hash sign and are prefixed here, so
                    // "1A2B3C" becomes "#1A2B3C". Color.parseColor throws IllegalArgumentException
                    // for a string it cannot parse.
                    this.nativeAd.setBackgroundColor(Color.parseColor("#"+Constants.getInstance().getValue("nativeFinishBgdColor")));


                    txtNativeAdTitle.setText(NativeAdTitleFormat.formatTitleText(nativeAd.getName()));


                    txtNativeAdTitle.setTextColor(Color.parseColor("#"+Constants.getInstance().getValue("nativeFinishTitleColor")));


                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.RECTANGLE);

                    if(Constants.getInstance().getValue("nativeFinishCtaRadius").equalsIgnoreCase("YES"))
                    {

                        // 5 dp is converted to pixels. setCornerRadii takes an x and a y radius
                        // for each of the four corners, which is why eight equal values are
                        // passed.
                        float radius = ImageHelper.convertDpToPixel(5, ShareActivity.this);
                        shape.setCornerRadii(new float[]{ radius, radius, radius, radius, radius, radius, radius, radius});

                    }

                    shape.setColor(Color.parseColor("#"+Constants.getInstance().getValue("nativeFinishCtaBgdColor")));

                    if(Constants.getInstance().getValue("nativeFinishCtaStroke").equalsIgnoreCase("YES"))
                    {
                        // 3 dp is converted to pixels and cast to int, so any fractional pixel is
                        // dropped.
                        int strokeWidth = (int) ImageHelper.convertDpToPixel(3, this);
                        shape.setStroke(strokeWidth,Color.parseColor("#"+Constants.getInstance().getValue("nativeFinishCtaStrokeColor")));
                    }

                    txtNativeAdButtonTitle.setText(nativeAd.getCallToAction());



                    txtNativeAdButtonTitle.setTextColor(Color.parseColor("#"+Constants.getInstance().getValue("nativeFinishCtaTextColor")));

                    txtNativeAdButtonTitle.setBackgroundDrawable(shape);

                    // The ad content stays hidden behind the spinner until the image arrives.
                    // onLoadingComplete swaps the two, while the failure and cancel callbacks
                    // leave both as they are.
                    llNativeItemRoot.setVisibility(View.INVISIBLE);
                    pgLoading.setVisibility(View.VISIBLE);
                    String link = nativeAd.splashHorizontalLink();
                    ImageLoader.getInstance().displayImage(link, imgNativeAd, new ImageLoadingListener()
                    {
                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {

                            pgLoading.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            if (pgLoading != null && llNativeItemRoot != null)
                            {
                                pgLoading.setVisibility(View.INVISIBLE);
                                llNativeItemRoot.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {

                        }
                    });


                    // register the native ad view with the native ad instance
                    List<View> mViews = new ArrayList<View>();
                    // Title, button and image are registered as the clickable parts, with
                    // this.nativeAd as the root view. nativeDidClick then runs when any of them is
                    // tapped.
                    mViews.add(txtNativeAdTitle);
                    mViews.add(txtNativeAdButtonTitle);
                    mViews.add(imgNativeAd);
                    nativeAd.registerViewForInteraction(this, this.nativeAd, mViews);


                    View view = nativeAd.mustIncludeView(this);
                    // The holder is emptied first, so when showNativeAd runs again after a click
                    // it still holds only the latest must-include view.
                    if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0)
                        rlMustViewHolder.removeAllViews();
                    if (view != null && rlMustViewHolder != null)
                        rlMustViewHolder.addView(view);




                    // Reports this ad's id as used once its views are filled.
                    CMSMain.nativeAdUsed(this, nativeAd.getAdID());
                }
                else
                {


                    // Reached when the ad exists but the nativeFinish key is missing or not
                    // exactly "YES".
                    removeNativeAd();


                }
            }
        else
        {
            removeNativeAd();
        }

    }
    /**
     * Hides the slot and moves the guideline back, so the preview takes the space again. Clearing
     * nativeShowed lets the next nativeAvaiableForActionID show an ad again.
     */
    private void removeNativeAd()
    {
        nativeShowed = false;
        this.nativeAd.setVisibility(View.GONE);
        ((ConstraintLayout.LayoutParams) guideline4.getLayoutParams()).guidePercent = 0.8084459F;
        guideline4.invalidate();


    }
    @Override
    public void nativeDidClick(String adID)
    {
        super.nativeDidClick(adID);
        // After a click the next ad for the same action id is fetched. If null comes back,
        // showNativeAd removes the slot.
        showNativeAd(CMSMain.getNativeAdForActionID(ShareActivity.this, getString(R.string.cms_native)));
    }

    @Override
    public void cmsStarted()
    {
        super.cmsStarted();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The slot is removed only on a stop that is not the activity finishing, and only when
        // CMSMain.shouldRemoveNativeAd returns true.
        if(!isFinishing())
        {
            if(CMSMain.shouldRemoveNativeAd())
                removeNativeAd();
        }
    }

}
