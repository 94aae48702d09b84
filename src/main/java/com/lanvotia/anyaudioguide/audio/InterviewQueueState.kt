/*
 * Immutable snapshot of playback that InterviewAudioQueue publishes through its state flow.
 */
package com.lanvotia.anyaudioguide.audio

data class InterviewQueueState(
    val isPlaying: Boolean = false,
    val currentPath: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val queuedCount: Int = 0,
)
