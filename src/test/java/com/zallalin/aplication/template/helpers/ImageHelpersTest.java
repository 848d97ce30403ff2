/*
 * Robolectric tests for ImageHelper's sampled decoding and for ExifUtil's rotation. They use
 * temporary pictures whose left half is red and right half blue, so the rotation test can tell
 * which side ended up where.
 */
package com.zallalin.aplication.template.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest
{
    /**
     * Quality 100 is passed to compress; PNG ignores it, and for JPEG it keeps the colours near
     * pure red and blue.
     */
    private static File picture(int width, int height, Bitmap.CompressFormat format) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Left half red, right half blue.
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("picture", ".img", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    @Test
    public void decodeTakesTheLargestPowerOfTwoThatKeepsBothSidesLargeEnough() throws Exception
    {
        String path = picture(2000, 1000, Bitmap.CompressFormat.PNG).getPath();
        // Sampling by 2 gives 1000x500, with both sides at least 400. Sampling by 4 would give
        // 500x250, and 250 is below 400, so the factor stays 2.
        Bitmap decoded = ImageHelper.decodeSampledBitmapFromResource(path, 400, 400);
        assertEquals(1000, decoded.getWidth());
        assertEquals(500, decoded.getHeight());
        // A target width of 1001 is larger than 1000, the width after sampling by 2, so the factor
        // stays 1 and the full 2000 width comes back.
        assertEquals(2000, ImageHelper.decodeSampledBitmapFromResource(path, 1001, 10).getWidth());
        // A missing file and resource ID 0 both decode to null, not an exception.
        assertNull(ImageHelper.decodeSampledBitmapFromResource(path + ".missing", 10, 10));
        assertNull(ImageHelper.decodeSampledBitmapFromResource(RuntimeEnvironment.getApplication().getResources(), 0, 10, 10));
    }

    @Test
    public void exifOrientationTurnsTheBitmapAndItsAbsenceLeavesItAlone() throws Exception
    {
        File file = picture(40, 20, Bitmap.CompressFormat.JPEG);
        Bitmap bitmap = ImageHelper.decodeSampledBitmapFromResource(file.getPath(), 40, 20);
        // With no orientation tag, and likewise with an empty path, the same bitmap object is
        // returned unrotated.
        assertSame(bitmap, ExifUtil.rotateBitmap(file.getPath(), bitmap));
        assertSame(bitmap, ExifUtil.rotateBitmap("", bitmap));

        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap turned = ExifUtil.rotateBitmap(file.getPath(), bitmap);
        // A 90 degree orientation swaps the sides, so the 40x20 picture becomes 20x40.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // A quarter turn clockwise puts the left (red) half on top.
        assertTrue(Color.red(turned.getPixel(10, 5)) > 200 && Color.blue(turned.getPixel(10, 5)) < 60);
        assertTrue(Color.blue(turned.getPixel(10, 35)) > 200 && Color.red(turned.getPixel(10, 35)) < 60);
    }
}
