/*
 * Two play modes; because their names are stored, renaming a constant changes the stored values.
 */
package com.fenmevia.quranmajeed.ameershamim;

/**
 * How a podcast episode is played: streamed from its URL, or downloaded to the cache first. The
 * names are stored as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
