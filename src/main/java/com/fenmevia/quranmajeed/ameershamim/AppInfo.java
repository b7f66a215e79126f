/*
 * Resolves the app's display name from its label, either through the label's string resource or,
 * when the label is plain text, by loading it through the package manager.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to ..." when there is nothing more specific.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label (0 when the manifest gives the label as text). */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name that the label resource id (from getDefaultId) gives, else the app's label. */
    public static String getDisplayName(Context context, int id) {
        // A positive id is a real resource; the 0 that getDefaultId returns for a literal label
        // falls through to loadLabel.
        if (id > 0) return context.getString(id);

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
