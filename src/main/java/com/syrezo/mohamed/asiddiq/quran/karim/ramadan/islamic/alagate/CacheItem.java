package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import java.io.Serializable;

/**
 * One entry of the audio cache map: a track's URI (key), the name of its offline copy in the cache
 * directory, its state, whether the size-bounded map must keep it, and the saved play progress.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so serialized cache maps still read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every caller, so it must never be changed.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    String key;
    String fileName = "";
    CacheState state = CacheState.NONE;
    boolean pinned;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** The one shared item that stands for "not in the cache"; callers only read it. */
    static CacheItem empty() {
        return EMPTY;
    }
}
