package com.mivorio.dev530485.app487404;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, each one different, so that no pending intent replaces another.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The counter starts at 1000, so the first code is 1001. The atomic increment means two
        // threads never get the same code.
        return last.incrementAndGet();
    }
}
