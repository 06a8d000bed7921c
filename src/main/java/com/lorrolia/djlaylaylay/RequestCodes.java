/*
 * Issues increasing request codes from one counter shared by all threads.
 */
package com.lorrolia.djlaylaylay;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes that differ on every call, so no two PendingIntents of the app match
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The atomic increment gives each caller a distinct code; the first call returns 1001.
        return last.incrementAndGet();
    }
}
