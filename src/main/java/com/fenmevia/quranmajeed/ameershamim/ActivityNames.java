/*
 * Maps a position in the activity_000_classes string array to a screen's class name, and guards
 * against positions outside the array.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;

/**
 * Names of the app's top-level screens, as R.array.activity_000_classes lists them.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** The class name (without package) at index in activity_000_classes, or null outside it. */
    public static String getParentClassName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        // With three names, index 3 or -1 answers null instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= classNames.length) return null;

        return classNames[index];
    }
}
