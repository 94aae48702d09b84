package com.lanvotia.anyaudioguide.audio.shortstt

/**
 * Classifies utterances into short and long bands by their duration.
 */
public object ShortUtteranceBands {

    /** Utterances shorter than this (ms) are classified as [Band.Short]. */
    public const val SHORT_MAX_MS: Long = 3_000L

    public enum class Band { Short, Long }

    /**
     * Exactly 3000 ms counts as Long; zero and negative durations count as Short.
     */
    public fun classify(durationMs: Long): Band =
        if (durationMs < SHORT_MAX_MS) Band.Short else Band.Long
}
