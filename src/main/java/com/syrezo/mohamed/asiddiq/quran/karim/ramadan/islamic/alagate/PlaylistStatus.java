package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

/**
 * State of a screen's playlist file as the playlist manager last left it; stored by name in the
 * manager's preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so a renamed constant no longer matches names saved earlier.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
