package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {

    /** Told of every change of an item's cache state. */
    interface StatusListener {
        /**
         * AudioCacheMap.setItemStatus calls this only when the state really changes.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
