/*
 * Pairs the voice input mode with the reason recording stopped.
 */
package com.lanvotia.anyaudioguide.audio

data class RecordingEvent(
    val mode: VoiceInputMode,
    val reason: RecordingStopReason,
)
