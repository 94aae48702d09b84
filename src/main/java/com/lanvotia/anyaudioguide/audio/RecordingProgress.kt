/*
 * Snapshot of recording elapsed time, near-max-time flag and optional input mode.
 */
package com.lanvotia.anyaudioguide.audio

data class RecordingProgress(
    val elapsedMs: Long,
    val nearMaxTime: Boolean,
    val mode: VoiceInputMode?,
)
