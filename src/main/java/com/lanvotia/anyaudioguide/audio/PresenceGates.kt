package com.lanvotia.anyaudioguide.audio

/**
 * Timing + loudness thresholds that decide whether a capture contains enough confident speech
 * to be sent to STT.
 */
data class PresenceGates(
    /** Peak amplitude inside the onset window required to treat the turn as voiced. */
    val speechWindowPeak: Int,
    /** RMS inside the onset window required to treat the turn as voiced. */
    val speechWindowRms: Double,
    /** Whole-buffer peak. */
    val minPeak: Int,
    /** Whole-buffer RMS. */
    val minRms: Double,
    /** Minimum duty cycle of the capture. */
    val minDutyCycle: Float,
    /** Minimum speech-qualified run length. */
    val minSpeechRunMs: Long,
    /** Minimum speech run for a substantial-peak turn. */
    val minSubstantialSpeechRunMs: Long,
    /** Peak above which a turn counts as substantial. */
    val minSubstantialPeak: Int,
    /** Peak required before short-utterance band qualification applies. */
    val minShortBandPeak: Int,
    /** Minimum speech run for short utterances inside the short-band bounds. */
    val minShortBandSpeechRunMs: Long,
    /** Duration bound of the short-utterance band (ms). */
    val minShortBandDurationMs: Long,
)
