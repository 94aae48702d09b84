package com.lanvotia.anyaudioguide.audio

/**
 * Pure decision logic for soft resets of the microphone after an empty capture.
 */
object EmptySoftResetPolicy {
    /**
     * Number of completed soft resets after which a mic that still reports no amplitude counts as dead.
     */
    const val DEAD_MIC_SOFT_RESET_LIMIT = 2

    /**
     * Whether a soft reset should be attempted for this capture mode.
     * Only hands-free capture uses soft resets.
     */
    fun useSoftReset(mode: VoiceInputMode): Boolean = mode == VoiceInputMode.HandsFree

    /**
     * Whether a soft reset should be deferred because the user is (or was recently) speaking.
     */
    fun shouldDeferSoftReset(
        isSpeechNow: Boolean,
        recentSpeechHint: Boolean,
    ): Boolean = isSpeechNow || recentSpeechHint

    /**
     * True when even after repeated soft resets we still see zero amplitude.
     */
    fun shouldAbandonDeadMic(
        amplitude: Int,
        completedSoftResets: Int,
    ): Boolean = amplitude <= 0 && completedSoftResets >= DEAD_MIC_SOFT_RESET_LIMIT
}
