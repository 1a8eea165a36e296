package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ within the process, so PendingIntents stay apart. */
final class RequestCodes {
    /**
     * The first code handed out is 1001. incrementAndGet keeps codes distinct across threads.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
