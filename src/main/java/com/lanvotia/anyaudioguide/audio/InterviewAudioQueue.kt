/*
 * Plays guide audio clips one after another through a single ExoPlayer. A playlist path is
 * expanded into its clip files, and only clips that exist and are not empty are kept, in playlist
 * order. enqueue starts playback only when no clip is active or the player is idle. After that,
 * the player listener calls onTrackFinished at each clip's end, which either plays the next queued
 * clip or stops, releases audio focus and hands-free media, and emits queueDrained. Speed and
 * volume settings and the router's device snapshot are collected on the main scope and applied to
 * the player, and each change republishes an InterviewQueueState snapshot.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.SilenceMediaSource
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class InterviewAudioQueue @Inject constructor(
    @ApplicationContext context: Context,
    private val appSettings: AppSettingsRepository,
    internal val audioIoRouter: AudioIoRouter,
    private val bluetoothScoCapture: BluetoothScoCapture,
    private val appAudioFocus: AppAudioFocusController,
    private val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
    private val log: AppLogger,
) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the other settings and routing
     * collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var currentSourcePath: String? = null
    /**
     * True from the moment playNext starts a clip until the queue runs out or clear runs; enqueue
     * reads it to decide whether to start playback itself.
     */
    private var draining = false
    /**
     * Set only after the player reports playing, so an ENDED state for a clip that never played
     * does not advance the queue.
     */
    private var currentTrackStarted = false
    /**
     * True when the item list begins with a silence item, which moves the speech to index 1.
     */
    private var playbackLeadIn = false

    private val mediaSourceFactory = DefaultMediaSourceFactory(context)

    private val player = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            false,
        )
        .build()

    /**
     * Holds the clip paths still waiting; the clip now playing has already been removed.
     */
    private val queue = ArrayDeque<String>()
    internal var playbackSpeed = 1f
    internal var guideVolume = 1f
    private val playbackGain = ExoPlaybackGain()

    private val _state = MutableStateFlow(InterviewQueueState())
    val state: StateFlow<InterviewQueueState> = _state.asStateFlow()

    /**
     * The one buffered slot lets signalDrained use the non-suspending tryEmit while a collector is
     * still handling the previous signal.
     */
    private val _queueDrained = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val queueDrained: SharedFlow<Unit> = _queueDrained.asSharedFlow()

    init {
        player.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Requiring currentTrackStarted keeps a repeated ENDED callback, or one from a
                    // clip that never started, from skipping a queued clip.
                    if (playbackState == Player.STATE_ENDED && currentTrackStarted) {
                        currentTrackStarted = false
                        onTrackFinished()
                    }
                    publishState()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) currentTrackStarted = true
                    publishState()
                }
            },
        )

        scope.launch {
            appSettings.playbackSpeed.collect { speed ->
                playbackSpeed = speed
                player.setPlaybackSpeed(speed)
            }
        }
        scope.launch {
            appSettings.guideVolume.collect { volume ->
                guideVolume = volume
                applyGuideVolume()
            }
        }
        scope.launch {
            audioIoRouter.snapshot.collect {
                // Each routing change resolves the output device again, so playback follows the
                // current route.
                player.setPreferredAudioDevice(audioIoRouter.resolveOutputDevice())
            }
        }
    }

    fun enqueue(audioPath: String) {
        // For example, a playlist with three clips where one file is missing queues two paths and
        // logs clips=2.
        val clips = expandAudioPaths(audioPath)
        if (clips.isEmpty()) {
            log.warn(AppLogger.Area.AUDIO, "interview_queue_missing", audioPath)
            return
        }
        for (clip in clips) queue.addLast(clip)
        log.audio("interview_queue_enqueue", "path=$audioPath clips=${clips.size} size=${queue.size}")
        publishState()
        // A current track, playing, buffering or paused, is not interrupted; new clips wait until
        // onTrackFinished reaches them. A player left idle by an error holds nothing back.
        if (!draining || player.playbackState == Player.STATE_IDLE) playNext()
    }

    private fun expandAudioPaths(path: String): List<String> {
        if (GuideAudioPlaylist.isPlaylistPath(path)) {
            // A playlist that cannot be read gives an empty list, so enqueue logs the path as
            // missing and returns.
            return GuideAudioPlaylist.read(File(path))?.clips.orEmpty().filter {
                File(it).exists() && File(it).length() > 0L
            }
        }
        return if (File(path).exists()) listOf(path) else emptyList()
    }

    fun clear() {
        // Audio focus and hands-free media are released before the player stops, so nothing is
        // left holding focus after a clear.
        endGuidePlaybackMedia()
        queue.clear()
        draining = false
        currentTrackStarted = false
        currentSourcePath = null
        playbackLeadIn = false
        player.stop()
        player.clearMediaItems()
        publishState()
        log.audio("interview_queue_cleared", "")
    }

    fun skipAll() {
        clear()
        // Unlike clear, this also tells drain listeners the queue has finished.
        signalDrained()
    }

    fun toggle(path: String) {
        // The same source only pauses or resumes; any other path replaces the whole queue.
        if (isCurrentSource(path)) {
            if (player.isPlaying) player.pause() else player.play()
            publishState()
            return
        }
        clear()
        enqueue(path)
    }

    fun seek(path: String, positionMs: Long) {
        // Seeking on another source first replaces the queue with it, so the seek applies to that
        // new clip.
        if (!isCurrentSource(path)) {
            toggle(path)
        }
        // With a silent lead-in the speech is the second media item.
        val speechIndex = if (playbackLeadIn && player.mediaItemCount > 1) 1 else 0
        // A negative position is clamped to the start of the speech.
        player.seekTo(speechIndex, positionMs.coerceAtLeast(0L))
        publishState()
    }

    fun refreshPosition() {
        publishState()
    }

    /**
     * A playlist path counts as current while any of its clips is playing; for example, its second
     * clip still matches the playlist path.
     */
    private fun isCurrentSource(path: String): Boolean =
        currentSourcePath == path ||
            (GuideAudioPlaylist.isPlaylistPath(path) &&
                currentSourcePath?.let { it in expandAudioPaths(path) } == true)

    private fun playNext() {
        val path = queue.removeFirstOrNull()
        // Reaching an empty queue ends playback the same way a finished last clip does and signals
        // drained.
        if (path == null) {
            draining = false
            currentTrackStarted = false
            player.stop()
            player.clearMediaItems()
            publishState()
            endGuidePlaybackMedia()
            signalDrained()
            return
        }

        draining = true
        currentTrackStarted = false
        currentSourcePath = path
        // Speed is applied again for each clip, so every item plays at the current setting.
        player.setPlaybackSpeed(playbackSpeed)
        beginGuidePlaybackMedia()
        applyGuideVolume()
        // While Bluetooth SCO capture is open, each clip is preceded by 350 ms of silence.
        playbackLeadIn = bluetoothScoCapture.isOpen
        val speech = MediaItem.fromUri(File(path).toURI().toString())
        if (playbackLeadIn) {
            val silence = SilenceMediaSource.Factory()
                .setDurationUs(350_000L)
                .createMediaSource()
            // Passing true resets the position, so playback starts at the beginning of the
            // silence.
            player.setMediaSources(
                listOf(
                    silence,
                    mediaSourceFactory.createMediaSource(speech),
                ),
                true,
            )
            log.audio("playback_sco_lead_in", "ms=350")
        } else {
            player.setMediaItem(speech)
        }
        player.prepare()
        player.play()
        publishState()
        log.audio("interview_queue_play", "path=$path remaining=${queue.size}")
    }

    /**
     * Unlike the empty-queue branch of playNext, this also clears currentSourcePath, so the state
     * shows no current clip.
     */
    private fun onTrackFinished() {
        if (queue.isEmpty()) {
            draining = false
            currentTrackStarted = false
            currentSourcePath = null
            player.stop()
            player.clearMediaItems()
            publishState()
            endGuidePlaybackMedia()
            signalDrained()
        } else {
            playNext()
        }
    }

    private fun beginGuidePlaybackMedia() {
        // The coordinator is told whether the player was already playing before focus is acquired.
        handsFreeMediaCoordinator.onGuidePlaybackStarting(player.isPlaying)
        appAudioFocus.acquire("playback")
    }

    private fun endGuidePlaybackMedia() {
        handsFreeMediaCoordinator.onGuidePlaybackEnded()
        appAudioFocus.release("playback")
    }

    private fun signalDrained() {
        log.audio("interview_queue_drained", "")
        // If the buffer is full, tryEmit drops this signal and its result is ignored.
        _queueDrained.tryEmit(Unit)
    }

    private fun publishState() {
        _state.value = InterviewQueueState(
            isPlaying = player.isPlaying,
            currentPath = currentSourcePath,
            // The silent lead-in item always reports position zero.
            positionMs = if (playbackLeadIn && player.currentMediaItemIndex == 0) {
                0L
            } else {
                player.currentPosition.coerceAtLeast(0L)
            },
            durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L,
            queuedCount = queue.size,
        )
    }

    internal fun applyGuideVolume() {
        // The gain combines the user's guide volume with the coordinator's competition boost in
        // millibels.
        playbackGain.apply(player, guideVolume, handsFreeMediaCoordinator.guideCompetitionBoostMb())
    }
}
