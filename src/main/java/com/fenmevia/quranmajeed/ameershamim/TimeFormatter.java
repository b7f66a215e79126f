/*
 * Static, stateless helpers that turn times and byte counts into display text and ProgressBar
 * units. formatDuration converts seconds to milliseconds and reuses formatTime. The download
 * helpers pass each byte count through Formatter.formatShortFileSize, which picks units for the
 * context's locale, and place the results into a format string the caller supplies.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for times and download sizes shown by the playback screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 30000 gives "0:30", 3723000 gives
     * "1:02:03".
     */
    public static String formatTime(long millis) {
        // Integer division drops the part below a second, so 59999 ms shows as "0:59".
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        // Modulo 60 keeps the minutes under 60 once hours are shown: 3723 s gives 62 % 60 = 2
        // minutes, with 1 hour and 3 seconds.
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;

        // Locale.US keeps the digits ASCII whatever the device locale is.
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

        // Minutes aren't padded, so 30000 ms gives "0:30" and 600000 ms gives "10:00".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * A track's duration as AudioItem stores it, in seconds, in the form of formatTime.
     */
    public static String formatDuration(long seconds) {
        // The multiplication is done in long, so large durations don't overflow int.
        return formatTime(seconds * 1000);
    }

    /**
     * Fills a format such as "Downloading %1$s of %2$s" with both byte counts as short sizes
     * ("120 kB", "300 kB").
     */
    public static String formatDownloadProgress(Context context, long progress, long max, String format) {
        // Both sizes are formatted the same way, so progress and max use matching units in
        // positional arguments 1 and 2.
        return String.format(format, Formatter.formatShortFileSize(context, progress), Formatter.formatShortFileSize(context, max));
    }

    /**
     * Fills a format such as "Downloading %1$s" with a byte count as a short size.
     */
    public static String formatDownloadSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte counts as ProgressBar units (kilobytes), so files of any size fit in an int.
     */
    public static int toProgressUnits(long bytes) {
        // Progress and max go through the same division, so their ratio survives: 307200 bytes
        // gives 300. Anything under 1024 bytes gives 0.
        return (int) (bytes / 1024);
    }
}
