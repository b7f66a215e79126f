/*
 * Lists the states of a playlist manager's load, expand and save steps. Loading and expanding each
 * have running, done, error and cancelled values, loading also has NOT_FOUND, and saving has no
 * cancelled value.
 */
package com.fenmevia.quranmajeed.ameershamim;

/**
 * What a playlist manager is doing or last did. The name is stored in shared preferences and sent
 * as the STATUS extra, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    // Nothing stored yet
    UNKNOWN,
    LOADING,
    // The saved file is read and young enough
    FRESH,
    // The saved file is older than the max age asked for
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
