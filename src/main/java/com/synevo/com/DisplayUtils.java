/*
 * Answers two screen questions from the context's resources, so both answers follow the
 * configuration in force at the time of the call.
 */
package com.synevo.com;

import android.content.Context;

/**
 * Screen facts the controls need.
 */
public class DisplayUtils {

    /** True from a smallest screen width of 600dp, the usual tablet threshold. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
