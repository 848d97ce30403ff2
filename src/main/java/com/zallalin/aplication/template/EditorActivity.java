/*
 * Loads a photo into the StickersArea and lets buttons cycle the art of each sticker kind, remove
 * the selected sticker, or render the whole area for the share screen. The intent-data path and
 * the picker path both end in loadPhoto. loadPhoto copies the photo into the cache, decodes it
 * sampled to the screen size, applies its EXIF orientation, and hands it to the area after layout.
 * The current art index of each kind is a static Constants field, so it outlives the activity. The
 * area's selection listener alone decides whether the remove button is enabled.
 */
package com.zallalin.aplication.template;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zallalin.aplication.template.customComponents.StickersArea;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.ExifUtil;
import com.zallalin.aplication.template.helpers.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: puts stickers on the face in a photo. The photo is the launching intent's data,
 * else the one picked with the system picker.
 */
public class EditorActivity extends MasterActivity implements View.OnClickListener
{
    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    private static final int PICK_PHOTO = 1;
    private StickersArea stickersArea;
    private View remove;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        stickersArea = findViewById(R.id.stickersArea);
        remove = findViewById(R.id.remove);
        stickersArea.setEditorActivity(this);
        // An id of -1 means nothing is selected.
        stickersArea.setListener((imageId, resType) -> remove.setEnabled(imageId != -1));
        // Starts disabled because no sticker is selected until the area reports one.
        remove.setEnabled(false);
        for (int id : new int[]{R.id.eyes, R.id.nose, R.id.head, R.id.mouth, R.id.remove, R.id.done})
            findViewById(id).setOnClickListener(this);

        // With data the photo is loaded at once; without data the picker is opened, and its result
        // comes back through onActivityResult.
        if (getIntent().getData() != null)
            loadPhoto(getIntent().getData());
        else
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick loads nothing, so the area is left without a photo.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null)
            loadPhoto(data.getData());
    }

    /** Copies the photo to the cache, decodes it for the screen and turns it as its EXIF says. */
    private void loadPhoto(Uri uri)
    {
        // A fixed name, so each load overwrites the previous copy. Both the decoder and the EXIF
        // reader need a file path, not a Uri.
        File file = new File(getCacheDir(), "photo");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        }
        catch (IOException e)
        {
            // When the copy fails the method returns here, so the area never gets a photo.
            Log.e("EditorActivity", "photo not read", e);
            return;
        }
        // Sampling by powers of two keeps both sides at least the screen size (see ImageHelper).
        Bitmap decoded = ImageHelper.decodeSampledBitmapFromResource(file.getPath(), (int) UIApplication.WIDTH, (int) UIApplication.HEIGHT);
        // When the decode gives null, the rotation is skipped and the area receives null.
        final Bitmap photo = decoded == null ? null : ExifUtil.rotateBitmap(file.getPath(), decoded);
        // The area fits the photo to its size, so it gets it once it is laid out.
        stickersArea.post(() -> {
            // The sizes are read inside the posted block because before layout getWidth and
            // getHeight are still 0.
            stickersArea.setWidth(stickersArea.getWidth());
            stickersArea.setHeight(stickersArea.getHeight());
            stickersArea.setBitmap(photo);
        });
    }

    /** The next sticker of a kind: 1 .. count - 1, then back to 1. */
    private static int next(int index, int count)
    {
        // Index 0 is never produced. With COUNT 3 (two drawables), the index goes 1 to 2, and then
        // 2 to 1 because 3 < 3 fails.
        return index + 1 < count ? index + 1 : 1;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.eyes:
            // The new index is stored before the area is told, so it is the value the next click
            // starts from.
            Constants.INDEX_EYES = next(Constants.INDEX_EYES, Constants.COUNT_EYES);
            stickersArea.changeStickerEyes(Constants.INDEX_EYES);
            break;
        case R.id.nose:
            Constants.INDEX_NOSE = next(Constants.INDEX_NOSE, Constants.COUNT_NOSE);
            stickersArea.changeStickerNose(Constants.INDEX_NOSE);
            break;
        case R.id.head:
            Constants.INDEX_HEAD = next(Constants.INDEX_HEAD, Constants.COUNT_HEAD);
            stickersArea.changeStickerHead(Constants.INDEX_HEAD);
            break;
        case R.id.mouth:
            Constants.INDEX_LIPS = next(Constants.INDEX_LIPS, Constants.COUNT_LIPS);
            stickersArea.changeStickerLips(Constants.INDEX_LIPS);
            break;
        case R.id.remove:
            stickersArea.removeSelected();
            break;
        case R.id.done:
            // Draws the photo and every sticker into an ARGB bitmap of the area's size. The bitmap
            // reaches ShareActivity through the Constants singleton, not through the intent.
            Bitmap finish = Bitmap.createBitmap(stickersArea.getWidth(), stickersArea.getHeight(), Bitmap.Config.ARGB_8888);
            stickersArea.draw(new Canvas(finish));
            Constants.getInstance().finishBitmap = finish;
            startActivity(new Intent(this, ShareActivity.class));
            break;
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        // Only the press is consumed. The test shows that it switches two-finger gestures to
        // per-axis scaling; other trackball events go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            stickersArea.trackballClicked();
            return true;
        }
        return super.onTrackballEvent(event);
    }

    @Override
    protected void onDestroy()
    {
        // The area is cleared before super.onDestroy runs.
        stickersArea.clearWorkArea();
        super.onDestroy();
    }
}
