package com.zallalin.aplication.template.helpers.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands the picture to one social app. The share ends when the app's screen is resumed again, or
 * at once when none of the asked apps is installed.
 */
public class ShareManager
{
    public interface IShareTaskStatus
    {
        void onShareTaskFinished(boolean shareProcessStatus, String shareProcessMessage);
    }

    /**
     * One shared instance. initShareManager must run before sharing, and it rebinds the instance
     * to the calling activity.
     */
    private static ShareManager instance;
    private Activity activity;
    private IShareTaskStatus listener;
    private Bitmap bitmap;
    private String link;
    private String message;
    private String title;
    // The app that a started share went to, null while none runs.
    private String sharedPackage;

    public static ShareManager getInstance()
    {
        if (instance == null)
            instance = new ShareManager();
        return instance;
    }

    public void initShareManager(Activity activity, Bitmap bitmap, String link, String message, String title)
    {
        this.activity = activity;
        // The activity must implement IShareTaskStatus.
        this.listener = (IShareTaskStatus) activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    public void shareViaSocialNetworks(String[] packages)
    {
        // Packages are tried in array order. The first installed one is used and ends the call,
        // even when starting it fails.
        for (String packageName : packages)
        {
            try
            {
                activity.getPackageManager().getPackageInfo(packageName, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                continue;
            }
            // The external cache is readable by the other app, and a file Uri may be shared.
            File file = new File(activity.getExternalCacheDir(), "share.jpg");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                // Message and link are joined by one space.
                intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                // Set before starting the other app, so the resume on return can name it.
                sharedPackage = packageName;
                activity.startActivity(intent);
            }
            catch (IOException | ActivityNotFoundException e)
            {
                // Cleared so the next resume does not report success.
                sharedPackage = null;
                listener.onShareTaskFinished(false, e.getMessage());
            }
            return;
        }
        // {"a", "b"} gives "a, b is not installed".
        listener.onShareTaskFinished(false, String.join(", ", packages) + " is not installed");
    }

    /** The first resume after a share was started is the return from the other app. */
    public void onResume()
    {
        if (sharedPackage != null)
        {
            listener.onShareTaskFinished(true, sharedPackage);
            // Cleared so only the first resume reports the share.
            sharedPackage = null;
        }
    }
}
