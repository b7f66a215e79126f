/*
 * Marker interfaces that screens implement to say which AndromoActivity toolbar hooks they use.
 * They declare no methods, so implementing one changes nothing by itself.
 */
package com.fenmevia.quranmajeed.ameershamim;

/**
 * Marker types of the screens built on AndromoActivity. The hooks themselves (setToolbarTitle,
 * onToolbarSwatchReady) are AndromoActivity's members.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** A screen that sets its toolbar title with setToolbarTitle. */
    public interface TitleListener {
    }

    /** A screen whose views take the toolbar's colours in onToolbarSwatchReady. */
    public interface ToolbarSwatchListener {
    }
}
