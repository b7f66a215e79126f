/*
 * Hands out process-wide request codes from one atomic counter, so concurrent callers never
 * receive the same code.
 */
package com.fenmevia.quranmajeed.ameershamim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new, higher code, so a PendingIntent never
 * matches an earlier one with other extras.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int nextRequestCode() {
        // The counter starts at 0, so the first code is 1, and it restarts whenever the process
        // does.
        return lastCode.incrementAndGet();
    }
}
