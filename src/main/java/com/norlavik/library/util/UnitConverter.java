package com.norlavik.library.util;

import android.content.res.Resources;

/** Converts display units. */
public final class UnitConverter {
    private UnitConverter() {
    }

    /** Density-independent pixels to pixels of the device's display. */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
