package com.zallalin.aplication.template.helpers;

import android.graphics.Bitmap;

import com.kovacnicaCmsLibrary.CMSMain;
import com.zallalin.aplication.template.R;

import java.lang.reflect.Field;

/**
 * Values shared by the screens: the finished picture, the CMS settings, and the sticker counts
 * and indices. The sticker drawables are numbered from 1.
 */
public class Constants
{
    /**
     * Created on first use.
     */
    private static Constants instance;
    public static int COUNT_EYES;
    public static int COUNT_NOSE;
    public static int COUNT_HEAD;
    public static int COUNT_LIPS;
    /**
     * Indices start at 1, matching the drawable numbering. EditorActivity.next treats a count as
     * an exclusive bound.
     */
    public static int INDEX_EYES = 1;
    public static int INDEX_NOSE = 1;
    public static int INDEX_HEAD = 1;
    public static int INDEX_LIPS = 1;
    // 0: the photo comes from the gallery, there is no camera screen.
    public static int CURRENT_CAMERA = 0;
    public Bitmap finishBitmap;

    public static Constants getInstance()
    {
        if (instance == null)
            instance = new Constants();
        return instance;
    }

    public String getValue(String key)
    {
        // Reads straight from the CMS.
        return CMSMain.getValue(key);
    }

    /**
     * Counts the drawables named eyes_N, nose_N, head_N and mouth_N. Lips stickers are the mouth_
     * drawables.
     */
    public void countMyDrawables()
    {
        // Reset first, so a second call does not add to the previous counts.
        COUNT_EYES = COUNT_NOSE = COUNT_HEAD = COUNT_LIPS = 0;
        for (Field field : R.drawable.class.getFields())
        {
            String name = field.getName();
            // matches needs the whole name: eyes_12 counts, but eyes or eyes_1a does not.
            if (name.matches("eyes_\\d+"))
                COUNT_EYES++;
            else if (name.matches("nose_\\d+"))
                COUNT_NOSE++;
            else if (name.matches("head_\\d+"))
                COUNT_HEAD++;
            else if (name.matches("mouth_\\d+"))
                COUNT_LIPS++;
        }
    }
}
