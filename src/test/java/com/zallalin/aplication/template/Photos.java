package com.zallalin.aplication.template;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test photos, and the manifest's launcher started on one as the system starts it. */
class Photos
{
    /**
     * A 400x600 white photo. When asked, it has a face-like block at (100, 150) sized 200x240, and
     * a smaller one at the bottom right, (320, 450) sized 70x110, farther from the photo's centre.
     */
    static Uri photo(boolean withFace) throws IOException
    {
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        if (withFace)
        {
            Canvas canvas = new Canvas(photo);
            // Right and bottom edges are exclusive, so this fills the 200x240 block from (100,
            // 150).
            canvas.clipRect(100, 150, 300, 390);
            // This colour differs from white by 55 + 115 + 155 = 325 summed over the channels.
            canvas.drawColor(Color.rgb(200, 140, 100));
            // A clip only ever narrows, so a second clipRect on the same canvas would meet the
            // first and leave nothing to draw; a fresh canvas starts unclipped.
            canvas = new Canvas(photo);
            canvas.clipRect(320, 450, 390, 560);
            canvas.drawColor(Color.rgb(200, 140, 100));
        }
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless and ignores the quality argument, so the blocks keep their exact
            // colour.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static ActivityController<EditorActivity> launchEditor(Uri photo)
    {
        Context app = RuntimeEnvironment.getApplication();
        // Throws NullPointerException if the manifest declares no launcher for this package.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(photo);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        // Runs work the activity posted during start-up, so the screen has settled before the test
        // looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Draws one frame of the view, as the screen would. */
    static Bitmap frame(View view)
    {
        // The view must be laid out already: a zero width or height makes createBitmap throw.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }
}
