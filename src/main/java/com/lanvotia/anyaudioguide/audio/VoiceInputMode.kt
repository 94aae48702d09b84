/*
 * Defines how voice input starts and how much trailing silence ends a recording in each mode.
 */
package com.lanvotia.anyaudioguide.audio

enum class VoiceInputMode {
    TapToSpeak,
    HandsFree;

    val userStartsRecording: Boolean get() = this == TapToSpeak

    val displayName: String get() = when (this) {
        TapToSpeak -> "Tap to speak"
        HandsFree -> "Hands-free"
    }

    /**
     * These values are literals that repeat the companion constants, so both must be changed
     * together.
     */
    val silenceDurationMs: Long get() = when (this) {
        TapToSpeak -> 5_000L
        HandsFree -> 4_000L
    }

    companion object {
        const val TAP_TO_SPEAK_SILENCE_MS = 5_000L
        const val HANDS_FREE_SILENCE_MS = 4_000L
        /**
         * silenceDurationMs does not apply these bounds; it returns a fixed 4,000 ms for
         * HandsFree.
         */
        const val HANDS_FREE_SILENCE_MIN_MS = 2_000L
        const val HANDS_FREE_SILENCE_MAX_MS = 8_000L
    }
}
