/*
 * Robolectric tests for the share screen. Before each test, a green 60x40 bitmap goes into
 * Constants as the finished picture, and the interstitial record of the CMSMain stub is emptied.
 * Each test then taps the screen's buttons, answers permission requests, registers fake apps, or
 * feeds CMS settings and native ads through the stub. It then checks the views, the started
 * intents, the saved files, the toasts and the recorded interstitial requests. The @Before resets
 * only interstitialsAsked among the stub's static state.
 */
package com.zallalin.aplication.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.zallalin.aplication.template.helpers.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest
{
    /**
     * Kept so tests can drive the lifecycle, for example pause, resume and stop, after setup.
     */
    private ActivityController<ShareActivity> controller;
    private ShareActivity share;

    @Before
    public void startAsTheEditorDoes()
    {
        // The width of 60 is the marker later used to recognise the saved JPEG and the shared
        // picture.
        Bitmap finish = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        finish.eraseColor(Color.GREEN);
        Constants.getInstance().finishBitmap = finish;
        // The list is static, so it is cleared here; otherwise counts such as size() == 1 would
        // include earlier tests.
        CMSMain.interstitialsAsked.clear();
        controller = Robolectric.buildActivity(ShareActivity.class).setup();
        share = controller.get();
    }

    /** Lets background work and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 250 rounds of 20 ms, about 5 s. Each round idles the main looper so results posted
        // from background work are delivered; the assertTrue after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id)
    {
        share.findViewById(id).performClick();
    }

    private static void install(String packageName)
    {
        // A bare PackageInfo registered with the shadow package manager is enough for the app to
        // count as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void previewShowsTheFinishedPictureAndBackClosesTheScreen()
    {
        // assertSame requires the preview to show the very bitmap object put into Constants, not a
        // decoded copy.
        assertSame(Constants.getInstance().finishBitmap, ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imagePreview)).getDrawable()).getBitmap());
        click(R.id.imageView);
        assertTrue(share.isFinishing());
    }

    @Test
    public void galleryAsksForStorageThenSavesTheJpegAndAsksForAnInterstitial() throws Exception
    {
        click(R.id.gallery);
        // Robolectric shows no permission dialog. The test reads the recorded request, grants the
        // permission in the shadow application, and then calls the result callback itself.
        ShadowActivity.PermissionsRequest request = shadowOf(share).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The progress bar is already visible right after the grant, before the save has finished.
        assertEquals(View.VISIBLE, share.findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> !share.clicked);
        // The expected location is a folder named after the app under the public Pictures
        // directory, holding exactly one file.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), share.getString(R.string.app_name));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // A width of 60 shows the stored JPEG keeps the finished bitmap's size.
        assertEquals(60, jpeg.getWidth());
        assertEquals(share.getString(R.string.imageSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, share.findViewById(R.id.progressBar).getVisibility());
        // The first interstitial request carries the cms_save_or_share action ID.
        assertEquals(share.getString(R.string.cms_save_or_share), CMSMain.interstitialsAsked.get(0));
    }

    @Test
    public void refusedStoragePermissionFreesTheButtonsWithoutAnInterstitial()
    {
        click(R.id.gallery);
        ShadowActivity.PermissionsRequest request = shadowOf(share).getLastRequestedPermission();
        // When the permission is denied, the clicked flag is released and no interstitial is asked
        // for.
        share.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(share.clicked);
        assertTrue(CMSMain.interstitialsAsked.isEmpty());
    }

    @Test
    public void facebookGetsThePictureTextAndSubjectWhileOtherTapsWait()
    {
        // The package must be registered before the tap, or the share is treated as going to a
        // missing app.
        install("com.facebook.katana");
        click(R.id.facebook);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("image/jpeg", sent.getType());
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(60, BitmapFactory.decodeFile(picture.getPath()).getWidth());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold both the message string and a store link ending in "details?id=" plus
        // this package name.
        assertTrue(text.contains(share.getString(R.string.message)) && text.contains("details?id=" + share.getPackageName()));
        assertEquals(share.getString(R.string.title), sent.getStringExtra(Intent.EXTRA_SUBJECT));

        install("com.instagram.android");
        // The first share left clicked set, so this second tap starts nothing.
        click(R.id.instagram);
        assertNull(shadowOf(share).getNextStartedActivity());

        // The pause and resume, as when returning from the other app, clear the flag. By then
        // exactly one interstitial has been asked for in total, and only after that does the
        // Instagram tap go through.
        controller.pause().resume();
        assertFalse(share.clicked);
        assertEquals(1, CMSMain.interstitialsAsked.size());
        click(R.id.instagram);
        assertEquals("com.instagram.android", shadowOf(share).getNextStartedActivity().getPackage());
    }

    @Test
    public void aMissingAppIsReportedAtOnce()
    {
        // Twitter is never registered, so nothing is started; the flag is freed and an
        // interstitial is still asked for.
        click(R.id.twitter);
        assertNull(shadowOf(share).getNextStartedActivity());
        assertFalse(share.clicked);
        assertEquals(1, CMSMain.interstitialsAsked.size());
    }

    private void settings(String nativeFinish)
    {
        // Only the nativeFinish flag varies between tests. The colours are six hex digits without
        // '#', and the other flags are "YES" or "NO".
        CMSMain.putValue("nativeFinish", nativeFinish);
        CMSMain.putValue("nativeFinishBgdColor", "FFEEDD");
        CMSMain.putValue("nativeFinishTitleColor", "112233");
        CMSMain.putValue("nativeFinishCtaRadius", "YES");
        CMSMain.putValue("nativeFinishCtaBgdColor", "00AA00");
        CMSMain.putValue("nativeFinishCtaStroke", "YES");
        CMSMain.putValue("nativeFinishCtaStrokeColor", "000000");
        CMSMain.putValue("nativeFinishCtaTextColor", "FFFFFF");
    }

    private float guidePercent()
    {
        // The guideline's fraction is the tests' way to see the layout change: 0.5 while an ad is
        // shown, 0.8084459 once it is removed.
        return ((ConstraintLayout.LayoutParams) share.findViewById(R.id.guideline4).getLayoutParams()).guidePercent;
    }

    private static void afterTheLayoutDelay()
    {
        // This advances the main looper's clock by 10 ms, running tasks posted with delays up to
        // that. The ad block is expected to be laid out by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void nativeAdIsStyledFromTheSettingsAndAClickRefillsIt() throws Exception
    {
        settings("YES");
        // A 20x10 PNG in the cache serves as the ad image, reached through a file URI.
        File image = new File(share.getCacheDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String actionID = share.getString(R.string.cms_native);
        // addNativeAd calls the registered callback at once. The padded title checks trimming,
        // since "Best app" is expected.
        CMSMain.addNativeAd(actionID, new CMSAd("ad1", "  Best app  ", "Install", Uri.fromFile(image).toString()));
        assertEquals(0.5f, guidePercent(), 0);
        afterTheLayoutDelay();
        View block = share.findViewById(R.id.nativeAd);
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals(Color.parseColor("#FFEEDD"), ((ColorDrawable) block.getBackground()).getColor());
        TextView title = share.findViewById(R.id.txtNativeAdTitle);
        TextView cta = share.findViewById(R.id.txtNativeAdButtonTitle);
        assertEquals("Best app", title.getText().toString());
        assertEquals(Color.parseColor("#112233"), title.getCurrentTextColor());
        assertEquals("Install", cta.getText().toString());
        assertEquals(Color.WHITE, cta.getCurrentTextColor());
        RelativeLayout mustView = share.findViewById(R.id.rlMustViewHolder);
        assertEquals("Ad", ((TextView) mustView.getChildAt(0)).getText().toString());
        // Showing the ad marks it used in the stub, which removes it, so a second lookup gives
        // null.
        assertNull(CMSMain.getNativeAdForActionID(share, actionID));
        // The ad image loads in the background. The item root becomes visible and the loading
        // indicator turns INVISIBLE once it has loaded.
        waitFor(() -> share.findViewById(R.id.llNativeItemRoot).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, share.findViewById(R.id.pgLoading).getVisibility());

        // A second ad waits while one is shown; a click on the title brings it in.
        CMSMain.addNativeAd(actionID, new CMSAd("ad2", "Second", "Open", Uri.fromFile(image).toString()));
        afterTheLayoutDelay();
        // While an ad is shown, a newly arrived ad does not replace it until the title is clicked.
        assertEquals("Best app", title.getText().toString());
        title.performClick();
        assertEquals("Second", title.getText().toString());
        // Both ads are spent: the CMS has the stopped screen drop its ad.
        controller.pause().stop();
        // With both ads used, the stub's shouldRemoveNativeAd is true, and the stopped screen
        // hides the block.
        assertEquals(View.GONE, block.getVisibility());
    }

    @Test
    public void nativeAdIsRemovedWhenTheSettingsSayNo()
    {
        settings("NO");
        CMSMain.addNativeAd(share.getString(R.string.cms_native), new CMSAd("ad3", "Title", "Go", "file:///none.png"));
        afterTheLayoutDelay();
        // A "NO" setting hides the block even though an ad arrived, and moves the guideline to
        // 0.8084459.
        assertEquals(View.GONE, share.findViewById(R.id.nativeAd).getVisibility());
        assertEquals(0.8084459f, guidePercent(), 0);
    }
}
