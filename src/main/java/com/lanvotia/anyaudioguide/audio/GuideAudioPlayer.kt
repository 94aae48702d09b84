package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Calls declaring InterruptedException can wait and must be handled when the calling thread is
 * interrupted.
 */
interface GuideAudioPlayer {
    /**
     * Observers always get the latest playback state as soon as they collect.
     */
    val state: StateFlow<InlinePlaybackState>

    // Emits each time playback reaches its end.
    val playbackEnded: SharedFlow<Unit>

    fun play(path: String, title: String? = null, artist: String? = null)

    // Appends one more clip to an already loaded playlist run instead of replacing it.
    @Throws(InterruptedException::class)
    fun appendClip(playlistPath: String, clipPath: String)

    fun reconcilePlaylist(playlistPath: String)

    fun resumeHeldPlayback()

    @Throws(InterruptedException::class)
    fun playPlaylist(playlistPath: String, title: String? = null, artist: String? = null)

    // Like `play` but starts at [positionMs].
    fun seekAndPlay(audioPath: String, positionMs: Long, title: String? = null, artist: String? = null)

    fun pause()

    @Throws(InterruptedException::class)
    fun seekTo(positionMs: Long)
    fun toggle(audioPath: String)
    fun refreshPosition()
    fun stop()

    fun holdForExternalPause()

    /**
     * With play false the player moves to audioPath at positionMs without starting playback.
     */
    fun seekToPath(
        audioPath: String,
        positionMs: Long,
        play: Boolean,
        title: String? = null,
        artist: String? = null,
    )

    /** Follower side of an in-sync tour: hold [audioPath] paused at the leader's position. */
    fun applyInsyncPause(audioPath: String, positionMs: Long) =
        seekToPath(audioPath = audioPath, positionMs = positionMs, play = false)

    /**
     * Follower side of an in-sync tour: (re)start [audioPath] at the leader's position. The
     * leader's media ids and clip durations describe the same playlist the local file holds.
     */
    fun playInsync(audioPath: String, positionMs: Long, mediaIds: List<Long>?, durationsMs: List<Long>?) =
        seekToPath(audioPath = audioPath, positionMs = positionMs, play = true)

    fun setInsyncFollowDrift(following: Boolean, driftMs: Long)
    fun setSessionTour(tourTitle: String?, artworkBytes: ByteArray?)

    fun setBroadcastTimeline(active: Boolean)
}
