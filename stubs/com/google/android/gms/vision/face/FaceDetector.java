package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vision library's face detector, a model that no registry here serves. Each run
 * of columns holding pixels that differ clearly from the picture's top-left corner colour is one
 * face: the box of those pixels, with its landmarks at fixed fractions of that box. The settings
 * it does not use are accepted and ignored.
 */
public class FaceDetector
{
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int FAST_MODE = 0;
    public static final int ALL_LANDMARKS = 1;
    /** Summed channel difference from the background above which a pixel belongs to the face. */
    private static final int CLEAR_DIFFERENCE = 60;

    private float minFaceSize;

    /**
     * Always true here; the library's detector can report false while its model is not available.
     */
    public boolean isOperational()
    {
        return true;
    }

    public SparseArray<Face> detect(Frame frame)
    {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        // Each run of columns that hold face pixels is one face, boxed from its top to its bottom
        // face pixel. The column past the last one closes a run at the right edge.
        int left = -1, top = height, bottom = -1;
        for (int x = 0; x <= width; x++)
        {
            boolean faceColumn = false;
            for (int y = 0; x < width && y < height; y++)
            {
                int pixel = pixels[y * width + x];
                int difference = Math.abs(Color.red(pixel) - Color.red(background)) + Math.abs(Color.green(pixel) - Color.green(background)) + Math.abs(Color.blue(pixel) - Color.blue(background));
                if (difference > CLEAR_DIFFERENCE)
                {
                    faceColumn = true;
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            if (faceColumn && left < 0)
            {
                left = x;
            }
            else if (!faceColumn && left >= 0)
            {
                addFace(faces, left, top, x - left, bottom - top + 1, width);
                left = -1;
                top = height;
                bottom = -1;
            }
        }
        return faces;
    }

    private void addFace(SparseArray<Face> faces, float left, float top, float faceWidth, float faceHeight, int pictureWidth)
    {
        if (faceWidth < minFaceSize * pictureWidth)
            return;
        List<Landmark> landmarks = Arrays.asList(
                landmark(left, top, faceWidth, faceHeight, 0.7f, 0.4f, Landmark.LEFT_EYE),
                landmark(left, top, faceWidth, faceHeight, 0.3f, 0.4f, Landmark.RIGHT_EYE),
                landmark(left, top, faceWidth, faceHeight, 0.5f, 0.6f, Landmark.NOSE_BASE),
                landmark(left, top, faceWidth, faceHeight, 0.65f, 0.8f, Landmark.LEFT_MOUTH),
                landmark(left, top, faceWidth, faceHeight, 0.35f, 0.8f, Landmark.RIGHT_MOUTH));
        // Keys run 0, 1, 2 in left-to-right order, not the library's face IDs.
        faces.put(faces.size(), new Face(new PointF(left, top), faceWidth, faceHeight, landmarks));
    }

    private static Landmark landmark(float left, float top, float width, float height, float fractionX, float fractionY, int type)
    {
        return new Landmark(new PointF(left + width * fractionX, top + height * fractionY), type);
    }

    /**
     * Does nothing; the library's release frees the native detector.
     */
    public void release()
    {
    }

    public static class Builder
    {
        private final FaceDetector detector = new FaceDetector();

        public Builder(Context context)
        {
        }

        public Builder setClassificationType(int classificationType)
        {
            return this;
        }

        public Builder setMode(int mode)
        {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled)
        {
            return this;
        }

        public Builder setLandmarkType(int landmarkType)
        {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize)
        {
            detector.minFaceSize = minFaceSize;
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly)
        {
            return this;
        }

        public FaceDetector build()
        {
            return detector;
        }
    }
}
