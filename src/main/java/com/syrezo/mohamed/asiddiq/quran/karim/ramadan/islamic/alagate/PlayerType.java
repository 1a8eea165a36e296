package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

/** How tracks are played: streamed from their source. */
enum PlayerType {
    /**
     * The only value, so every player takes the stream path.
     */
    STREAM
}
