/*
 * The save has two entry points. save writes at once when the permission is held; otherwise it
 * keeps the bitmap and asks for the permission. The activity must pass its permission result to
 * onRequestPermissionsResult, which writes the kept bitmap or reports failure. The constructor
 * casts the activity to ISaveHelperInterface, so the activity must implement it. The JPEG is
 * written on a new thread, and the outcome is reported through a Handler on the main looper.
 */
package com.zallalin.aplication.template.helpers.save;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zallalin.aplication.template.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as a JPEG into the public Pictures folder, in a folder named for the app, asking
 * for the storage permission first when it is missing. The activity hears of it through
 * ISaveHelperInterface.
 */
public class SaveHelper
{
    public interface ISaveHelperInterface
    {
        void saveStart();

        void saveFinish();

        void saveFailed();
    }

    /**
     * The code that onRequestPermissionsResult expects; results with any other code are ignored.
     */
    private static final int REQUEST_WRITE_STORAGE = 11;
    private final Activity activity;
    private final ISaveHelperInterface listener;
    /**
     * Holds one bitmap only, so a second save before the answer replaces the first.
     */
    private Bitmap pendingBitmap;

    public SaveHelper(Activity activity)
    {
        this.activity = activity;
        // Throws ClassCastException if the activity does not implement the interface.
        this.listener = (ISaveHelperInterface) activity;
    }

    public void save(Bitmap bitmap)
    {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            write(bitmap);
        }
        else
        {
            pendingBitmap = bitmap;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != REQUEST_WRITE_STORAGE)
            return;
        // An empty grantResults, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            write(pendingBitmap);
        else
            listener.saveFailed();
    }

    /** Writes off the main thread; the listener hears of the end on the main thread. */
    private void write(final Bitmap bitmap)
    {
        // Called on the caller's thread before the worker starts.
        listener.saveStart();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        new Thread(() -> {
            File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
            boolean saved = false;
            // A failed mkdirs shows up as the stream failing to open, and that failure is caught
            // below.
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file))
            {
                // compress returns false when encoding fails, which is reported as saveFailed.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            catch (IOException e)
            {
                saved = false;
            }
            // An effectively final copy, because the lambda cannot capture the reassigned saved.
            final boolean done = saved;
            mainHandler.post(() -> {
                if (done)
                {
                    // The scan lets the media store, and with it gallery apps, list the new file.
                    MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
                    listener.saveFinish();
                }
                else
                {
                    listener.saveFailed();
                }
            });
        }).start();
    }
}
