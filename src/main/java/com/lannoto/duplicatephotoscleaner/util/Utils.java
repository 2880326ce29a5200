/*
 * Each method compares Build.VERSION.SDK_INT with one release's version code and is true on that
 * release or any later one.
 */
package com.lannoto.duplicatephotoscleaner.util;

import android.os.Build;

/**
 * Checks of the running SDK version.
 */
public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
