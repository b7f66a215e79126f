package com.fenmevia.quranmajeed.ameershamim;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * STAND-IN: there is no ad network here. This ad loader loads no ad: it leaves the screens'
 * contentAdLayout empty and hidden, and its lifecycle calls do nothing.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Leaves layout (the screen's contentAdLayout) empty and hidden. */
    public static void loadInto(Activity activity, ViewGroup layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /** Nothing to resume: no ad is loaded. */
    public static void resume() {
    }

    /** Nothing to pause: no ad is loaded. */
    public static void onActivityStopped(Activity activity) {
    }
}
