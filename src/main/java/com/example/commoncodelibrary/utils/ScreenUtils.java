/*
 * Classifies a device as a tablet from its screen-size configuration bits.
 */
package com.example.commoncodelibrary.utils;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {
    public final static ScreenUtils INSTANCE = new ScreenUtils();

    private ScreenUtils() {
    }

    public boolean isTablet(Context context) {
        // The mask keeps only the size bits: LARGE and XLARGE return true, while SMALL, NORMAL and
        // UNDEFINED return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }
}
