package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

final class AndromoUtils {
    private AndromoUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        // Otherwise a's own equals decides; equal("a", null) is false.
        return a == null ? b == null : a.equals(b);
    }
}
