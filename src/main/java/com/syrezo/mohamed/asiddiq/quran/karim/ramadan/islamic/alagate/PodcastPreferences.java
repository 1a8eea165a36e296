package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept in the default preferences under "PlayerType"; STREAM when unset. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
