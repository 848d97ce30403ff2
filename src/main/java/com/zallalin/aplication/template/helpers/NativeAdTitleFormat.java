/*
 * Gives an ad title trimmed of outer whitespace, and an empty string for null.
 */
package com.zallalin.aplication.template.helpers;

public class NativeAdTitleFormat
{
    public static String formatTitleText(String title)
    {
        return title == null ? "" : title.trim();
    }
}
