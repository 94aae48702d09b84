/*
 * Immutable playback snapshot; defaults mean no path, stopped, zero position and duration.
 */
package com.lanvotia.anyaudioguide.audio

data class InlinePlaybackState(
	val audioPath: String? = null,
	val isPlaying: Boolean = false,
	val positionMs: Long = 0,
	val durationMs: Long = 0,
)
