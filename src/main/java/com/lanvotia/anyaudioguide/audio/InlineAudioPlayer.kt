/*
 * Drives one ExoPlayer that plays either a single guide file or a growing playlist of narration
 * clips, and publishes its state and end events as flows. A playlist becomes a flat list of player
 * windows: an optional SCO lead-in silence, each clip, and silence or vocal gap windows between
 * clips. Parallel lists of window durations and clip window indices map those windows onto one
 * virtual timeline, which position, duration and seeks use. Clips can arrive while audio plays;
 * focus losses, external holds, in-sync catch-up and media buttons all change the same fields, so
 * every public call runs on the main thread.
 */
package com.lanvotia.anyaudioguide.audio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionResult
import com.lanvotia.anyaudioguide.MainActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays guide audio clips and playlists inline and owns the media session.
 */
@Singleton
class InlineAudioPlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val headsetController: HeadsetRecordController,
    private val appSettings: AppSettingsRepository,
    internal val cannedIntroPlayer: CannedIntroPlayer,
    private val cannedIntroSync: CannedIntroSync,
    private val clientConfig: ClientConfigRepository,
    private val networkMonitor: NetworkMonitor,
    private val auth: AuthRepository,
    private val httpClient: HttpClient,
    private val appAudioFocus: AppAudioFocusController,
    internal val audioIoRouter: AudioIoRouter,
    private val bluetoothScoCapture: BluetoothScoCapture,
    internal val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
    internal val log: AppLogger,
) : GuideAudioPlayer {

    /**
     * Collectors and hold jobs run on the main dispatcher, the same thread onPlayerThread uses, so
     * they read and write player fields on one thread. SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mediaSourceFactory = DefaultMediaSourceFactory(context)
    /**
     * ExoPlayer's own focus handling is off because focus is requested and released through
     * appAudioFocus, whose listener pauses and resumes this player.
     */
    internal val player = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            /* handleAudioFocus= */ false,
        )
        .build()

    /**
     * Snapshot of active path, playing flag, virtual position and duration. publishState rebuilds
     * it whole after nearly every change, and a stop resets it to the empty default.
     */
    private val _state = MutableStateFlow(InlinePlaybackState())
    override val state: StateFlow<InlinePlaybackState> = _state.asStateFlow()

    /**
     * One buffered slot lets tryEmit from non-suspending player callbacks succeed without waiting
     * for a collector.
     */
    private val _playbackEnded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val playbackEnded: SharedFlow<Unit> = _playbackEnded.asSharedFlow()

    /** Tour title shown in the media metadata. */
    internal var sessionTourTitle: String? = null

    /** Cached tour artwork for the media session. */
    internal var artworkBytes: ByteArray? = null
    /**
     * Path of the loaded guide file or playlist manifest. Null means nothing is loaded; that also
     * turns media buttons into record toggles and lets the idle item load.
     */
    internal var activePath: String? = null

    /**
     * Last non-null title and artist passed in. They are reused when a clip is appended or the
     * player is rebuilt without new metadata, and cleared on stop.
     */
    internal var lastTitle: String? = null
    internal var lastArtist: String? = null
    /**
     * Speed from settings, clamped to 0.5..2 only when applied to the player.
     */
    internal var playbackSpeed = 1f

    /** Guide output gain from settings. */
    internal var guideVolume = 1f

    /**
     * Applies guide volume and the competition boost to the player, and mutes it for the idle
     * item.
     */
    private val playbackGain = ExoPlaybackGain()
    /**
     * Voice and language codes are updated by settings collectors and only used to pick natural
     * pause files.
     */
    internal var ttsVoiceId: String = "onyx"
    internal var guideLanguageCode: String = "en"
    private var mediaSession: MediaSession? = null
    /**
     * True while media buttons are claimed; decides whether a stop or end loads the idle item or
     * empties the player.
     */
    private var buttonsClaimed: Boolean = false
    /**
     * Set once the idle item is loaded and cleared whenever real audio loads or the claim is
     * released; only the claim log reads it.
     */
    private var idleSessionPrepared: Boolean = false
    /**
     * Records whether the playback service start was already issued, so ensurePlaybackService does
     * not start it again and again.
     */
    private val playbackStart = PlaybackServiceStartState()
    /**
     * Set by a focus loss that paused playing audio and by an external hold. While it is true, the
     * listener's IDLE branch treats the player as held, not finished.
     */
    internal var pausedForAudioFocus: Boolean = false

    /** Paused by an external hold rather than by audio focus. */
    internal var heldForExternal: Boolean = false
    /**
     * Virtual position and playing intent captured when a hold begins; resumeHeldPlaybackUnlocked
     * replays them.
     */
    internal var heldPositionMs: Long = 0L
    internal var heldWasPlaying: Boolean = false
    /**
     * Raised only around stop(), so the IDLE state that player.stop() causes is not taken for an
     * unexpected discard.
     */
    internal var internalStopInProgress: Boolean = false
    /**
     * Clip paths in play order; empty means a single file or nothing is loaded.
     * playlistDurationsMs holds one duration per clip, in the same order.
     */
    internal var playlistClipPaths: List<String> = emptyList()
    private var playlistDurationsMs: List<Long> = emptyList()
    /**
     * One duration per player window, lead-in and gaps included. These lists must change together
     * with the player's source list, because virtual position and seeks index into both.
     */
    private var windowDurationsMs: List<Long> = emptyList()
    private var clipWindowIndices: List<Int> = emptyList()
    /**
     * False while the manifest says more clips will come. An incomplete playlist that reaches its
     * last window waits instead of ending.
     */
    internal var playlistComplete: Boolean = true
    /**
     * holdingForNextClip means waiting past the last loaded clip, with fillers or a paused hold.
     * holdingForCatchUp means paused on purpose so an in-sync leader can catch up.
     */
    internal var holdingForNextClip: Boolean = false
    internal var holdingForCatchUp: Boolean = false
    internal var insyncFollowing: Boolean = false
    /**
     * Drift from the in-sync leader: negative means this player is behind, positive means it is
     * ahead.
     */
    internal var insyncDriftMs: Long = 0L
    /**
     * When true, gaps come from broadcast silence segments, and a wait for the next clip pauses
     * instead of playing fillers.
     */
    internal var broadcastTimelineActive: Boolean = false
    /**
     * Length of the SCO silence placed before the audio, 0 or 350 ms. It is subtracted from
     * virtual position and duration.
     */
    private var playbackLeadInMs: Long = 0L
    /**
     * Window index seen at the last transition, or -1 when none, so a transition can tell which
     * window it left.
     */
    private var lastMediaWindow: Int = -1
    /**
     * Jobs for the catch-up delay and for the broadcast polling loop. They are cancelled when the
     * hold ends early.
     */
    private var catchUpHoldJob: Job? = null
    internal var clipWaitHoldJob: Job? = null
    /**
     * Elapsed-realtime start of the current clip wait, and whether that wait has already hit
     * CLIP_WAIT_MAX_MS.
     */
    private var clipWaitStartedAtMs: Long = 0L
    private var clipWaitTimedOut: Boolean = false

    private val audioFocusListener = AppAudioFocusController.FocusListener { focusChange ->
        onPlayerThread {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                -> {
                    // Only a player that was actually playing is marked, so losing focus while
                    // paused leaves nothing to resume later.
                    if (player.isPlaying) {
                        pausedForAudioFocus = true
                        // An external hold has already captured position and intent, so a focus
                        // loss must not overwrite them with the paused state.
                        if (!heldForExternal) {
                            heldWasPlaying = true
                            heldPositionMs = virtualPositionMs()
                        }
                        player.pause()
                        log.audio("playback_pause_audio_focus", "focus=$focusChange")
                    }
                }

                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                -> {
                    // An external hold wins over regained focus, and playback waits for
                    // resumeHeldPlayback. Otherwise only a focus-paused, still loaded item
                    // resumes.
                    when {
                        heldForExternal ->
                            log.audio(
                                "playback_resume_deferred",
                                "focus=$focusChange reason=external_hold",
                            )
                        pausedForAudioFocus && activePath != null -> {
                            resumeHeldPlaybackUnlocked()
                            log.audio("playback_resume_audio_focus", "focus=$focusChange path=$activePath")
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in order: the focus listener is added, then the player listener, then the media session
     * is built. Settings collectors come last and push speed, volume, voice and language into
     * fields.
     */
    init {
        appAudioFocus.addListener(audioFocusListener)

        player.addListener(object : Player.Listener {
            // The service start follows the player actually starting, on top of the start at each
            // play call.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                publishState()
                if (isPlaying) ensurePlaybackService()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // An IDLE that stop() did not cause means the player dropped its media. Unless a
                // hold is active, that ends the session and notifies listeners.
                if (playbackState == Player.STATE_IDLE && activePath != null && !internalStopInProgress) {
                    if (!pausedForAudioFocus && !heldForExternal) {
                        completePlaybackStop(notifyEnded = true)
                        return
                    }
                    // If the player now reports 0, the position captured earlier is kept, so a
                    // resume returns to where the hold began.
                    if (virtualPositionMs() > 0L) {
                        heldPositionMs = virtualPositionMs()
                    }
                    log.audio(
                        "playback_hold_audio_focus",
                        "path=$activePath pos=$heldPositionMs external=$heldForExternal",
                    )
                    publishState()
                    return
                }
                // Only the end of the last window counts as the end of the guide. For a playlist,
                // the manifest is re-read first to decide between waiting for another clip and
                // finishing.
                if (playbackState == Player.STATE_ENDED && activePath != null) {
                    val moreWindows =
                        player.mediaItemCount > 1 && player.currentMediaItemIndex < player.mediaItemCount - 1
                    if (!moreWindows) {
                        if (playlistClipPaths.isNotEmpty() && !playlistComplete) {
                            refreshPlaylistCompleteFromDisk()
                        }
                        if (playlistClipPaths.isNotEmpty() && !playlistComplete) {
                            // Once the wait has timed out, the timeout message has just ended, so
                            // this pauses instead of starting another filler cycle.
                            if (clipWaitTimedOut) {
                                finishClipWaitTimeout()
                            } else {
                                beginClipWaitFiller()
                            }
                        } else {
                            // A finished guide rewinds to window 0 and pauses rather than
                            // stopping. activePath stays set, so a later toggle replays it, while
                            // listeners still get an end event, focus is released and the service
                            // is stopped.
                            holdingForNextClip = false
                            player.seekTo(0, 0L)
                            player.pause()
                            publishState()
                            _playbackEnded.tryEmit(Unit)
                            releasePlaybackAudioFocus()
                            if (buttonsClaimed) {
                                prepareIdleSession()
                            }
                            stopPlaybackService()
                        }
                    }
                }
                publishState()
            }

            // Leaving a clip window is where catch-up is decided; entering a gap while following
            // may instead skip the gap. After a stop prev is -1, so the first transition does
            // neither from the window it left.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val newWindow = player.currentMediaItemIndex
                val prev = lastMediaWindow
                lastMediaWindow = newWindow
                if (prev >= 0 && prev != newWindow && clipWindowIndices.contains(prev)) {
                    onLeftChapterClip(resumeWindow = newWindow)
                } else if (insyncFollowing && newWindow >= 0 && !clipWindowIndices.contains(newWindow)) {
                    maybeSkipGapIfBehind(newWindow)
                }
                publishState()
            }

            // Reapplies the gain when the player's audio session id changes while audio is loaded.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                if (activePath != null) {
                    applyGuideVolume()
                }
            }
        })
        attachMediaSession()
        scope.launch {
            // The 0.0001 tolerance treats float values just under 1 as 1x. Crossing between below
            // 1x and 1x or faster rebuilds the playlist at the same virtual position: 1.0 to 1.5
            // only changes speed, while 1.0 to 0.75 also rebuilds.
            appSettings.playbackSpeed.collect { speed ->
                val was1x = playbackSpeed >= 1f - 0.0001f
                playbackSpeed = speed
                applyEffectivePlaybackSpeed()
                val now1x = playbackSpeed >= 1f - 0.0001f
                if (activePath != null && was1x != now1x) {
                    rebuildPlaylistPreservingPosition()
                }
            }
        }
        scope.launch {
            appSettings.guideVolume.collect { volume ->
                guideVolume = volume
                applyGuideVolume()
            }
        }
        scope.launch {
            appSettings.ttsVoice.collect { voice ->
                ttsVoiceId = voice ?: "onyx"
            }
        }
        scope.launch {
            // Any change in audio routing reapplies the gain while audio is loaded.
            audioIoRouter.snapshot.collect {
                if (activePath != null) {
                    applyGuideVolume()
                }
            }
        }
        scope.launch {
            appSettings.guideLanguage.collect { language ->
                guideLanguageCode = language.code
            }
        }
    }

    /**
     * Runs the block directly on the main thread. From any other thread, runBlocking blocks the
     * caller until the main thread has run the block and passes back its result, so public methods
     * act synchronously for every caller.
     */
    private inline fun <T> onPlayerThread(crossinline block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            runBlocking(Dispatchers.Main) { block() }
        }

    fun mediaSessionOrNull(): MediaSession? = mediaSession

    /** Claims media buttons by preparing a muted idle session item. */
    fun claimMediaButtons() {
        // If guide audio is loaded, prepareIdleSession returns at once and only the flag changes.
        buttonsClaimed = true
        prepareIdleSession()
        log.audio("media_session_claimed", "idle=$idleSessionPrepared")
    }

    /** Releases the media button claim and clears the idle item when nothing is playing. */
    fun releaseMediaButtonClaim() {
        if (!buttonsClaimed) {
            return
        }
        buttonsClaimed = false
        idleSessionPrepared = false
        // Releasing the claim also drops focus. The idle item is cleared only when no guide audio
        // is loaded or playing.
        releasePlaybackAudioFocus()
        if (activePath == null && !player.isPlaying) {
            player.stop()
            player.clearMediaItems()
        }
        log.audio("media_session_released", "")
    }

    /** Play now; replaces current clip ([GuideAudioPlayer]). */
    override fun play(path: String, title: String?, artist: String?) =
        onPlayerThread {
            // The hands-free coordinator learns whether the player was already playing before the
            // new item replaces it.
            handsFreeMediaCoordinator.onGuidePlaybackStarting(player.isPlaying)
            if (GuideAudioPlaylist.isPlaylistPath(path)) {
                playPlaylistUnlocked(path, title, artist)
            } else {
                playSingleUnlocked(path, title, artist)
            }
        }

    override fun playPlaylist(playlistPath: String, title: String?, artist: String?) =
        onPlayerThread {
            handsFreeMediaCoordinator.onGuidePlaybackStarting(player.isPlaying)
            playPlaylistUnlocked(playlistPath, title, artist)
        }

    internal fun playPlaylistUnlocked(playlistPath: String, title: String?, artist: String?) {
        if (title != null) lastTitle = title
        if (artist != null) lastArtist = artist
        val playlist = GuideAudioPlaylist.read(File(playlistPath))
        // Manifest entries whose files are not on disk yet are left out; they arrive later through
        // appendClip or reconcilePlaylist.
        val clips = playlist?.clips?.filter { File(it).exists() } ?: emptyList()
        if (clips.isEmpty()) {
            log.warn(AppLogger.Area.AUDIO, "playlist_empty", playlistPath)
            return
        }
        val naturalDelays = clientConfig.currentNaturalDelays()
        // When the same playlist is already loaded, missing clips are appended instead of
        // rebuilding, so the current position survives a repeated play request.
        val resumeSamePlaylist =
            PlaylistPlayPolicy.shouldResumeExisting(
                activePath = activePath,
                playlistPath = playlistPath,
                loadedClipCount = playlistClipPaths.size,
            )
        if (resumeSamePlaylist) {
            for (clip in clips) {
                if (clip !in playlistClipPaths) {
                    appendClipUnlocked(playlistPath, clip)
                }
            }
            // Re-read after appending, because each append also overwrites playlistComplete from
            // the manifest; the last read wins.
            GuideAudioPlaylist.read(File(playlistPath))?.let { refreshed ->
                playlistComplete = refreshed.complete
            }
            // A playlist that is waiting for a clip or holding for catch-up is left alone, and its
            // own hold logic resumes it.
            if (!player.isPlaying && !holdingForNextClip && !holdingForCatchUp) {
                applyGuideVolume()
                player.play()
                requestAudioFocus()
                ensurePlaybackService()
                publishState()
            } else {
                publishState()
            }
            log.audio(
                "playlist_resume",
                "path=$playlistPath clips=${playlistClipPaths.size} complete=$playlistComplete " +
                    "naturalDelays=$naturalDelays playing=${player.isPlaying} holding=$holdingForNextClip",
            )
            return
        }
        // A full build replaces all sources and resets the clip-wait counters. A manifest without
        // a complete flag counts as complete.
        val built = buildPlaylist(clips, playlist?.durationsMs)
        activePath = playlistPath
        playlistClipPaths = clips
        playlistDurationsMs = built.clipDurationsMs
        windowDurationsMs = built.windowDurationsMs
        clipWindowIndices = built.clipWindowIndices
        playlistComplete = playlist?.complete != false
        holdingForNextClip = false
        clipWaitFillerCount = 0
        clipWaitStartedAtMs = 0L
        clipWaitTimedOut = false
        idleSessionPrepared = false
        applyGuideVolume()
        applyEffectivePlaybackSpeed()
        // resetPosition true starts at window 0, position 0, which is the lead-in silence when SCO
        // is open.
        player.setMediaSources(built.sources, true)
        player.prepare()
        player.play()
        requestAudioFocus()
        ensurePlaybackService()
        publishState()
        log.audio(
            "playlist_play",
            "path=$playlistPath clips=${clips.size} complete=$playlistComplete " +
                "naturalDelays=$naturalDelays windows=${built.sources.size}",
        )
    }

    override fun appendClip(playlistPath: String, clipPath: String) =
        onPlayerThread {
            appendClipUnlocked(playlistPath, clipPath)
        }

    /** Pull any clips on disk that [appendClip] never delivered (manifest-driven). */
    override fun reconcilePlaylist(playlistPath: String) =
        onPlayerThread {
            // Ignored unless this playlist is the one loaded.
            if (activePath != playlistPath) return@onPlayerThread
            val playlist = GuideAudioPlaylist.read(File(playlistPath)) ?: return@onPlayerThread
            val onDisk = playlist.clips.filter { File(it).exists() }
            val wasComplete = playlistComplete
            playlistComplete = playlist.complete
            for (clip in onDisk) {
                if (clip !in playlistClipPaths) {
                    appendClipUnlocked(playlistPath, clip)
                }
            }
            GuideAudioPlaylist.read(File(playlistPath))?.let { refreshed ->
                playlistComplete = refreshed.complete
            }
            // A manifest that became complete during the wait cancels the broadcast poll. Filler
            // cycles check playlistComplete themselves, so the next end finishes normally.
            if (playlistComplete && holdingForNextClip) {
                holdingForNextClip = false
                clipWaitHoldJob?.cancel()
                clipWaitHoldJob = null
                log.audio("clip_wait_cancel_complete", "path=$playlistPath")
            }
            if (playlistComplete != wasComplete) {
                log.audio(
                    "playlist_complete",
                    "path=$playlistPath complete=$playlistComplete",
                )
            }
            publishState()
        }

    override fun setBroadcastTimeline(active: Boolean) =
        onPlayerThread {
            // A repeated call with the same value does nothing. A change rebuilds the gaps in the
            // new style at the current virtual position.
            if (broadcastTimelineActive == active) return@onPlayerThread
            broadcastTimelineActive = active
            log.audio("broadcast_timeline", "active=$active")
            // Switching into broadcast mode during a filler wait turns it into a paused hold at
            // once.
            if (active && holdingForNextClip) {
                beginBroadcastClipWaitHold()
            }
            rebuildPlaylistPreservingPosition()
        }

    override fun setInsyncFollowDrift(following: Boolean, driftMs: Long) =
        onPlayerThread {
            insyncFollowing = following
            insyncDriftMs = driftMs
            // Leaving follow mode cancels any catch-up hold without restarting play.
            if (!following) {
                cancelCatchUpHold(resume = false)
                return@onPlayerThread
            }
            // A hold ends early once drift falls to half the ahead threshold, 3750 ms, so a drift
            // near 7500 does not end and restart the hold at once.
            if (holdingForCatchUp && driftMs <= CATCH_UP_AHEAD_THRESHOLD_MS / 2) {
                cancelCatchUpHold(resume = true)
            }
            // Each drift update may skip a gap or jump ahead within the current clip, if playback
            // is far enough behind.
            maybeSkipGapIfBehind(player.currentMediaItemIndex)
            maybeSimulateCatchUpSeek()
        }

    internal fun appendClipUnlocked(playlistPath: String, clipPath: String) {
        // Appends only in order. The clip must exist and be new, and if its name ends in _cN.mp3,
        // N must equal the number of clips already held. An out-of-order clip is skipped until a
        // later append or reconcile comes after its predecessors.
        if (activePath != playlistPath) return
        if (!File(clipPath).exists() || clipPath in playlistClipPaths) return
        chapterIndexFromClipPath(clipPath)?.let { index ->
            if (index != playlistClipPaths.size) {
                log.audio(
                    "playlist_append_skip_gap",
                    "path=$playlistPath have=${playlistClipPaths.size} gotIndex=$index",
                )
                return
            }
        }
        val wasHolding = holdingForNextClip
        val newIndex = playlistClipPaths.size
        playlistClipPaths = playlistClipPaths + clipPath
        // An unreadable duration is stored as 0, which seekVirtual treats as 1 ms.
        val duration = AudioFileDuration.durationMs(clipPath) ?: 0L
        playlistDurationsMs = playlistDurationsMs + duration
        playlistComplete = GuideAudioPlaylist.read(File(playlistPath))?.complete ?: playlistComplete

        // During the wait the player holds fillers or a paused hold, not the playlist. So the
        // whole playlist is rebuilt and playback jumps to the start of the new clip's window.
        if (wasHolding) {
            holdingForNextClip = false
            clipWaitHoldJob?.cancel()
            clipWaitHoldJob = null
            clipWaitFillerCount = 0
            clipWaitStartedAtMs = 0L
            clipWaitTimedOut = false
            val built = buildPlaylist(playlistClipPaths, playlistDurationsMs)
            windowDurationsMs = built.windowDurationsMs
            clipWindowIndices = built.clipWindowIndices
            val targetClip = playlistClipPaths.lastIndex
            player.setMediaSources(built.sources, false)
            player.seekTo(clipWindowIndices.getOrElse(targetClip) { 0 }, 0L)
            applyGuideVolume()
            player.play()
            requestAudioFocus()
            ensurePlaybackService()
            log.audio(
                "playlist_resume_after_wait",
                "path=$playlistPath clips=${playlistClipPaths.size} complete=$playlistComplete",
            )
        } else {
            // A normal append adds a gap and the clip to the end of the live source list, and the
            // window lists grow to match. Windows [4000, 2500, 3000] with clip windows [0, 2],
            // plus a 5000 ms clip after one 2500 ms gap, give windows [4000, 2500, 3000, 2500,
            // 5000] and clip windows [0, 2, 4].
            val wasPlaying = player.isPlaying
            // The first clip gets no leading gap.
            if (playlistClipPaths.size > 1) {
                val gap = buildGapSources(newIndex)
                for (source in gap.sources) {
                    player.addMediaSource(source)
                }
                windowDurationsMs = windowDurationsMs + gap.durationsMs
            }
            player.addMediaSource(clipSource(clipPath))
            clipWindowIndices = clipWindowIndices + windowDurationsMs.size
            windowDurationsMs = windowDurationsMs + duration
            // If playback stopped across the change, it is started again.
            if (wasPlaying && !player.isPlaying) {
                player.play()
            }
            log.audio(
                "playlist_append",
                "path=$playlistPath clips=${playlistClipPaths.size} complete=$playlistComplete " +
                    "naturalDelays=${clientConfig.currentNaturalDelays()}",
            )
        }
        publishState()
    }

    /**
     * Reads N from a name ending in _cN.mp3, ignoring case, so tour_c3.mp3 gives 3. Other names
     * give null and skip the order check.
     */
    private fun chapterIndexFromClipPath(clipPath: String): Int? {
        val name = File(clipPath).name
        val match = Regex("""_c(\d+)\.mp3$""", RegexOption.IGNORE_CASE).find(name)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Tap to play/pause the current clip */
    override fun toggle(audioPath: String) =
        onPlayerThread {
            // The same path toggles; any other path starts fresh with default metadata.
            if (activePath == audioPath) {
                if (player.isPlaying) {
                    player.pause()
                } else {
                    applyGuideVolume()
                    player.play()
                    requestAudioFocus()
                    ensurePlaybackService()
                }
                publishState()
            } else {
                // play enters onPlayerThread again, which runs inline because this is already the
                // main thread.
                play(audioPath)
            }
        }

    override fun seekTo(positionMs: Long) =
        onPlayerThread {
            if (activePath != null) {
                // Clamps the position and maps it onto the virtual timeline, leaving the play or
                // pause state as it was.
                seekVirtual(positionMs, play = false)
            }
        }

    override fun seekAndPlay(audioPath: String, positionMs: Long, title: String?, artist: String?) =
        seekToPath(audioPath, positionMs, play = true, title = title, artist = artist)

    override fun seekToPath(
        audioPath: String,
        positionMs: Long,
        play: Boolean,
        title: String?,
        artist: String?,
    ) =
        onPlayerThread {
            if (title != null) lastTitle = title
            if (artist != null) lastArtist = artist
            // A different path is loaded first. With play false it is prepared paused, so the seek
            // does not start audio.
            if (activePath != audioPath) {
                if (play) {
                    if (GuideAudioPlaylist.isPlaylistPath(audioPath)) {
                        playPlaylistUnlocked(audioPath, title, artist)
                    } else {
                        playSingleUnlocked(audioPath, title, artist)
                    }
                } else {
                    preparePath(audioPath, title, artist)
                }
            }
            seekVirtual(positionMs, play = play)
            // Pausing after the seek also stops a player that was already playing this path.
            if (!play) {
                player.playWhenReady = false
                player.pause()
                publishState()
            }
            log.audio(
                if (play) "playback_seek_play" else "playback_seek_pause",
                "path=$audioPath positionMs=$positionMs",
            )
        }

    internal fun playSingleUnlocked(path: String, title: String?, artist: String?) {
        if (title != null) lastTitle = title
        if (artist != null) lastArtist = artist
        // The same single file is already loaded, so it only resumes if paused. A playlist with
        // this path never matches, because its clip list is not empty.
        if (activePath == path && playlistClipPaths.isEmpty()) {
            if (!player.isPlaying) {
                applyGuideVolume()
                player.play()
                requestAudioFocus()
                ensurePlaybackService()
                publishState()
            }
            return
        }
        // Loading a new file clears all playlist bookkeeping, so virtual position falls back to
        // the player's own position.
        activePath = path
        playlistClipPaths = emptyList()
        playlistDurationsMs = emptyList()
        windowDurationsMs = emptyList()
        clipWindowIndices = emptyList()
        playlistComplete = true
        holdingForNextClip = false
        clipWaitFillerCount = 0
        clipWaitStartedAtMs = 0L
        clipWaitTimedOut = false
        idleSessionPrepared = false
        applyGuideVolume()
        applyEffectivePlaybackSpeed()
        // With SCO open, a 350 ms silence window plays first so the link can open before speech.
        // virtualPositionMs reports 0 until the guide window starts.
        playbackLeadInMs = currentScoLeadInMs()
        if (playbackLeadInMs > 0L) {
            val silence = silenceSource(playbackLeadInMs)
            val guide = mediaSourceFactory.createMediaSource(
                buildGuideMediaItem(path, lastTitle, lastArtist),
            )
            player.setMediaSources(listOf(silence, guide), true)
            log.audio("playback_sco_lead_in", "ms=$playbackLeadInMs")
        } else {
            player.setMediaItem(buildGuideMediaItem(path, lastTitle, lastArtist))
        }
        player.prepare()
        player.play()
        requestAudioFocus()
        ensurePlaybackService()
        publishState()
    }

    /** Prepare without playing (paused seek). */
    internal fun preparePath(path: String, title: String?, artist: String?) {
        // Does the loading steps of playPlaylistUnlocked and playSingleUnlocked without play. An
        // empty playlist returns with nothing changed.
        if (title != null) lastTitle = title
        if (artist != null) lastArtist = artist
        if (GuideAudioPlaylist.isPlaylistPath(path)) {
            val playlist = GuideAudioPlaylist.read(File(path))
            val clips = playlist?.clips?.filter { File(it).exists() } ?: emptyList()
            if (clips.isEmpty()) return
            val built = buildPlaylist(clips, playlist?.durationsMs)
            activePath = path
            playlistClipPaths = clips
            playlistDurationsMs = built.clipDurationsMs
            windowDurationsMs = built.windowDurationsMs
            clipWindowIndices = built.clipWindowIndices
            playlistComplete = playlist?.complete != false
            holdingForNextClip = false
            clipWaitFillerCount = 0
            clipWaitStartedAtMs = 0L
            clipWaitTimedOut = false
            idleSessionPrepared = false
            applyGuideVolume()
            applyEffectivePlaybackSpeed()
            // playWhenReady is cleared before prepare, so the player buffers but does not start.
            player.playWhenReady = false
            player.setMediaSources(built.sources, true)
            player.prepare()
            publishState()
            return
        }
        activePath = path
        playlistClipPaths = emptyList()
        playlistDurationsMs = emptyList()
        windowDurationsMs = emptyList()
        clipWindowIndices = emptyList()
        playlistComplete = true
        holdingForNextClip = false
        idleSessionPrepared = false
        applyGuideVolume()
        applyEffectivePlaybackSpeed()
        player.playWhenReady = false
        playbackLeadInMs = 0L
        player.setMediaItem(buildGuideMediaItem(path, lastTitle, lastArtist))
        player.prepare()
        publishState()
    }

    /**
     * Maps a virtual position onto a window and an offset. Without lead-in, windows [4000, 2500,
     * 3000] and a target of 5000 step past window 0, leaving 1000, and stop in window 1, giving
     * seekTo(1, 1000). The loop never steps past the last window, so any excess lands there.
     */
    internal fun seekVirtual(positionMs: Long, play: Boolean) {
        if (playlistClipPaths.isNotEmpty()) {
            val durationMs = virtualDurationMs()
            // With an unknown duration only the lower bound applies.
            val targetMs = if (durationMs > 0L) {
                positionMs.coerceIn(0L, durationMs)
            } else {
                positionMs.coerceAtLeast(0L)
            }
            var remaining = targetMs + playbackLeadInMs
            var targetWindow = 0
            val lastWindow = (playlistWindowCount() - 1).coerceAtLeast(0)
            for (window in 0 until lastWindow) {
                // A zero-length window counts as 1 ms, so a clip of unknown length is stepped over
                // unless nothing remains.
                val windowDurationMs = windowDurationMs(window).coerceAtLeast(1L)
                if (remaining < windowDurationMs) break
                remaining -= windowDurationMs
                targetWindow = window + 1
            }
            // During a filler wait the player holds filler sources. The playlist is therefore
            // restored without resetting position before the seek, and the wait counters reset.
            if (holdingForNextClip) {
                holdingForNextClip = false
                clipWaitFillerCount = 0
                clipWaitStartedAtMs = 0L
                clipWaitTimedOut = false
                val built = buildPlaylist(playlistClipPaths, playlistDurationsMs)
                windowDurationsMs = built.windowDurationsMs
                clipWindowIndices = built.clipWindowIndices
                player.setMediaSources(built.sources, false)
            }
            player.seekTo(targetWindow, remaining)
        } else {
            // A single file seeks within the guide item, clamped to its duration when that is
            // known. While the lead-in silence plays, the seek goes to the guide window instead.
            val inLeadIn =
                playbackLeadInMs > 0L && player.mediaItemCount > 1 && player.currentMediaItemIndex == 0
            val durationMs = if (inLeadIn) 0L else player.duration.coerceAtLeast(0L)
            val targetMs = if (durationMs > 0L) {
                positionMs.coerceIn(0L, durationMs)
            } else {
                positionMs.coerceAtLeast(0L)
            }
            if (inLeadIn && targetMs > 0L) {
                player.seekTo(1, targetMs)
            } else {
                player.seekTo(targetMs)
            }
        }
        // A seek that plays also reacquires focus and starts the service.
        if (play) {
            applyGuideVolume()
            player.play()
            requestAudioFocus()
            ensurePlaybackService()
        }
        publishState()
        log.audio("playback_seek", "path=$activePath positionMs=$positionMs")
    }

    override fun refreshPosition() =
        onPlayerThread {
            if (activePath != null) {
                publishState()
            }
        }

    override fun pause() =
        onPlayerThread {
            // Pause leaves holds and focus as they are; playback starts again only on the next
            // play, toggle or seek with play.
            player.playWhenReady = false
            player.pause()
            publishState()
        }

    /** Pauses for an external hold, remembering position and whether playback was running. */
    override fun holdForExternalPause() =
        onPlayerThread {
            // Ignored when nothing is loaded.
            val path = activePath ?: return@onPlayerThread
            heldForExternal = true
            // Also sets pausedForAudioFocus, so an unexpected IDLE during the hold keeps the path
            // and a focus gain waits for resumeHeldPlayback.
            pausedForAudioFocus = true
            // playWhenReady makes a buffering player count as playing, so it resumes after the
            // hold.
            heldWasPlaying = player.isPlaying || player.playWhenReady
            heldPositionMs = virtualPositionMs()
            player.playWhenReady = false
            player.pause()
            publishState()
            log.audio("playback_hold_external", "path=$path pos=$heldPositionMs")
        }

    override fun resumeHeldPlayback() =
        onPlayerThread {
            // Acts only after a hold or a focus pause; a plain pause is not resumed.
            if (!heldForExternal && !pausedForAudioFocus) return@onPlayerThread
            resumeHeldPlaybackUnlocked()
            log.audio("playback_resume_external", "path=$activePath pos=$heldPositionMs")
        }

    /**
     * If the player dropped its media during the hold, the item is reloaded by path and sought
     * back. Otherwise playback just continues if it was running when the hold began.
     */
    internal fun resumeHeldPlaybackUnlocked() {
        // With nothing loaded, the hold flags are only cleared.
        val path = activePath ?: run {
            heldForExternal = false
            pausedForAudioFocus = false
            heldWasPlaying = false
            return
        }
        val pos = heldPositionMs
        val shouldPlay = heldWasPlaying
        val playerDiscarded =
            player.playbackState == Player.STATE_IDLE || player.mediaItemCount == 0
        heldForExternal = false
        pausedForAudioFocus = false
        heldWasPlaying = false
        if (playerDiscarded) {
            // Clearing activePath and the clip list first keeps the play helpers from taking their
            // same-path shortcuts, so the item is fully reloaded.
            playlistClipPaths = emptyList()
            activePath = null
            if (GuideAudioPlaylist.isPlaylistPath(path)) {
                playPlaylistUnlocked(path, lastTitle, lastArtist)
            } else {
                playSingleUnlocked(path, lastTitle, lastArtist)
            }
            // Seeks only if the reload worked; an empty playlist leaves activePath null.
            if (activePath == path) {
                seekVirtual(pos, play = shouldPlay)
                if (!shouldPlay) {
                    player.playWhenReady = false
                    player.pause()
                    publishState()
                }
            }
            return
        }
        // A hold that began paused stays paused.
        if (!shouldPlay) {
            publishState()
            return
        }
        applyGuideVolume()
        player.play()
        requestAudioFocus()
        ensurePlaybackService()
        publishState()
    }

    override fun stop() =
        onPlayerThread {
            // The flag makes the listener's IDLE branch skip while stop runs. After
            // completePlaybackStop has cleared activePath, a later IDLE callback skips it as well.
            internalStopInProgress = true
            try {
                player.stop()
                completePlaybackStop(notifyEnded = true)
            } finally {
                internalStopInProgress = false
            }
        }

    /** Sets the tour title and artwork shown in the media metadata. */
    override fun setSessionTour(tourTitle: String?, artworkBytes: ByteArray?) =
        onPlayerThread {
            // A blank title is stored as null so the fallbacks apply, and the new artwork is
            // applied to the items already loaded.
            sessionTourTitle = tourTitle?.takeIf { it.isNotBlank() }
            this.artworkBytes = artworkBytes
            refreshArtworkOnLoadedItems()
            log.audio(
                "session_tour_art",
                "title=${sessionTourTitle ?: "-"} bytes=${artworkBytes?.size ?: 0}",
            )
        }

    /**
     * Resets every piece of playback state, cancels holds, publishes the empty state and, if
     * asked, emits an end event. With buttons claimed the idle item is loaded so media buttons
     * still reach this session; otherwise the player is emptied.
     */
    internal fun completePlaybackStop(notifyEnded: Boolean) {
        heldForExternal = false
        pausedForAudioFocus = false
        heldWasPlaying = false
        heldPositionMs = 0L
        activePath = null
        playlistClipPaths = emptyList()
        playlistDurationsMs = emptyList()
        windowDurationsMs = emptyList()
        clipWindowIndices = emptyList()
        playlistComplete = true
        holdingForNextClip = false
        cancelCatchUpHold(resume = false)
        clipWaitHoldJob?.cancel()
        clipWaitHoldJob = null
        lastMediaWindow = -1
        clipWaitFillerCount = 0
        clipWaitStartedAtMs = 0L
        clipWaitTimedOut = false
        lastTitle = null
        lastArtist = null
        _state.value = InlinePlaybackState()
        if (notifyEnded) {
            _playbackEnded.tryEmit(Unit)
        }
        stopPlaybackService()
        releasePlaybackAudioFocus()
        if (buttonsClaimed) {
            prepareIdleSession()
        } else {
            player.clearMediaItems()
            idleSessionPrepared = false
        }
    }

    /** Guide item whose metadata falls back to the tour title and brand name. */
    private fun buildGuideMediaItem(path: String, title: String?, artist: String?): MediaItem {
        // The title falls back from the given title to the tour title to the brand name, and blank
        // strings count as absent. The media id is the file path.
        val metadata = MediaMetadata.Builder()
            .setTitle(
                title?.takeIf { it.isNotBlank() }
                    ?: sessionTourTitle
                    ?: context.getString(R.string.media_brand_name),
            )
            .setArtist(
                artist?.takeIf { it.isNotBlank() }
                    ?: context.getString(R.string.media_artist_guide),
            )
            .setAlbumTitle(sessionTourTitle ?: context.getString(R.string.media_brand_name))
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .applySessionArtwork()
            .build()
        return MediaItem.Builder()
            .setUri(File(path).toURI().toString())
            .setMediaId(path)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Empty artwork is ignored, and the builder gets no picture data.
     */
    private fun MediaMetadata.Builder.applySessionArtwork(): MediaMetadata.Builder {
        val bytes = artworkBytes
        if (bytes != null && bytes.isNotEmpty()) {
            setArtworkData(bytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        return this
    }

    /**
     * Rebuilds metadata for every loaded item. It keeps each item's title and artist but takes the
     * current tour title for the album and the current artwork. With no items, it only loads the
     * idle item when buttons are claimed and nothing is active.
     */
    internal fun refreshArtworkOnLoadedItems() {
        val itemCount = player.mediaItemCount
        if (itemCount <= 0) {
            if (buttonsClaimed && activePath == null) {
                prepareIdleSession()
            }
            return
        }
        for (index in 0 until itemCount) {
            val item = player.getMediaItemAt(index)
            val previous = item.mediaMetadata
            val metadata = MediaMetadata.Builder()
                .setTitle(previous.title ?: sessionTourTitle ?: context.getString(R.string.media_brand_name))
                .setArtist(previous.artist ?: context.getString(R.string.media_artist_guide))
                .setAlbumTitle(
                    sessionTourTitle ?: previous.albumTitle ?: context.getString(R.string.media_brand_name),
                )
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .applySessionArtwork()
                .build()
            // Each item is replaced at its own index with the same URI and the new metadata.
            player.replaceMediaItem(
                index,
                item.buildUpon().setMediaMetadata(metadata).build(),
            )
        }
    }

    /**
     * Loads a muted, paused placeholder so the session stays active for media buttons. It is
     * skipped whenever guide audio is loaded.
     */
    private fun prepareIdleSession() {
        if (activePath != null) return
        val idleFile = IdleMediaFile.get(context)
        // Muted so the placeholder is never heard. The play paths here call applyGuideVolume
        // before playing, which sets the gain again.
        playbackGain.mute(player)
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(idleFile.toURI().toString())
                .setMediaId(IDLE_MEDIA_ID)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(sessionTourTitle ?: context.getString(R.string.media_brand_name))
                        .setArtist(context.getString(R.string.media_artist_ready_record))
                        .setAlbumTitle(sessionTourTitle ?: context.getString(R.string.media_brand_name))
                        .applySessionArtwork()
                        .build(),
                )
                .build(),
        )
        player.prepare()
        player.pause()
        activePath = null
        idleSessionPrepared = true
        publishState()
    }

    private fun attachMediaSession() {
        // Releases any earlier session before building one for this player. Its launcher intent
        // brings the existing main activity to the front instead of stacking a new one.
        mediaSession?.release()
        val launch = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        mediaSession = MediaSession.Builder(context, player)
            .setId("ai_audio_guide_session")
            .setSessionActivity(launch)
            .setCallback(object : MediaSession.Callback {
                @Deprecated("Deprecated in Java")
                override fun onPlayerCommandRequest(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    playerCommand: Int,
                ): Int {
                    // With no guide audio loaded, play/pause and skip commands from any controller
                    // become record toggles and report success without touching the player. With
                    // audio loaded they go to the default handling.
                    if (isRecordToggleCommand(playerCommand) && activePath == null) {
                        log.audio(
                            "headset_media_session",
                            "command=$playerCommand package=${controller.packageName}",
                        )
                        headsetController.onMediaButtonPressed("media_session_$playerCommand")
                        return SessionResult.RESULT_SUCCESS
                    }
                    return super.onPlayerCommandRequest(session, controller, playerCommand)
                }
            })
            .build()
        log.audio("media_session_attached", "")
    }

    internal fun ensurePlaybackService() {
        // markStarted comes before the start call, and a failed start clears it again so the next
        // play retries.
        if (!playbackStart.shouldIssueStart(player.playWhenReady)) return
        playbackStart.markStarted()
        runCatching {
            GuidePlaybackService.start(context)
        }.onFailure { throwable ->
            playbackStart.noteStopped()
            log.warn(AppLogger.Area.AUDIO, "playback_service_start_failed", throwable.message.orEmpty())
        }
    }

    private fun stopPlaybackService() {
        // The start record is cleared even if the stop request fails.
        playbackStart.noteStopped()
        runCatching {
            GuidePlaybackService.requestStop(context)
        }.onFailure { throwable ->
            log.warn(AppLogger.Area.AUDIO, "playback_service_stop_failed", throwable.message.orEmpty())
        }
    }

    fun notePlaybackServiceStopped() {
        // Clears the start record, so the next ensurePlaybackService issues a start again.
        playbackStart.noteStopped()
    }

    /** Media commands treated as headset record toggles while no guide audio is loaded. */
    private fun isRecordToggleCommand(playerCommand: Int): Boolean =
        playerCommand == Player.COMMAND_PLAY_PAUSE ||
            playerCommand == Player.COMMAND_SEEK_TO_NEXT ||
            playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS

    internal fun requestAudioFocus() {
        appAudioFocus.acquire("playback")
    }

    private fun releasePlaybackAudioFocus() {
        // Clearing pausedForAudioFocus means a later focus gain will not resume playback that was
        // released on purpose.
        pausedForAudioFocus = false
        appAudioFocus.release("playback")
    }

    /**
     * Sums all windows and subtracts the lead-in, so windows [350, 4000, 2500, 3000] give 9500 ms.
     * A single file uses the player's own duration.
     */
    private fun virtualDurationMs(): Long =
        if (windowDurationsMs.isNotEmpty()) {
            (windowDurationsMs.sum() - playbackLeadInMs).coerceAtLeast(0L)
        } else {
            player.duration.coerceAtLeast(0L)
        }

    /**
     * In window 2 at 500 ms, with windows [4000, 2500, 3000] and no lead-in, this returns 4000 +
     * 2500 + 500 = 7000.
     */
    internal fun virtualPositionMs(): Long {
        if (playlistClipPaths.isEmpty()) {
            val position = player.currentPosition.coerceAtLeast(0L)
            // For a single file with a lead-in, the silence window reports 0 and the guide window
            // reports its own position.
            if (playbackLeadInMs > 0L && player.currentMediaItemIndex == 0) {
                return 0L
            }
            return position
        }
        // While waiting for the next clip the player holds filler items, so position is pinned to
        // the end of the loaded clips.
        if (holdingForNextClip) {
            return virtualDurationMs()
        }
        val window = player.currentMediaItemIndex.coerceAtLeast(0)
        val priorWindowsMs = (0 until window).sumOf { windowDurationMs(it) }
        return (player.currentPosition.coerceAtLeast(0L) + priorWindowsMs - playbackLeadInMs)
            .coerceAtLeast(0L)
    }

    /** Insert silence ahead of the vocal so Bluetooth SCO can open before spoken audio. */
    private fun currentScoLeadInMs(): Long =
        if (bluetoothScoCapture.isOpen) 350L else 0L

    private fun playlistWindowCount(): Int = windowDurationsMs.size

    /**
     * A window out of range counts as 0.
     */
    private fun windowDurationMs(window: Int): Long =
        windowDurationsMs.getOrElse(window) { 0L }

    private fun clipSource(path: String): MediaSource =
        mediaSourceFactory.createMediaSource(
            buildGuideMediaItem(path, lastTitle, lastArtist),
        )

    /**
     * Durations are floored at 1 ms and converted to microseconds, so 350 ms becomes 350,000 µs.
     */
    private fun silenceSource(durationMs: Long): MediaSource =
        SilenceMediaSource.Factory()
            .setDurationUs(durationMs.coerceAtLeast(1L) * 1_000L)
            .createMediaSource()

    /**
     * Returns matching lists of sources and durations for one gap, driven by the client's natural
     * delay level. Broadcast mode uses the planner's segments and drops any that are not positive.
     * Otherwise it lays out, in order, a short silence, some 2500 ms silences and an optional
     * vocal pause.
     */
    private fun buildGapSources(gapIndex: Int): GapBuild {
        val level = clientConfig.currentNaturalDelays()
        if (broadcastTimelineActive) {
            val sources = mutableListOf<MediaSource>()
            val durations = mutableListOf<Long>()
            for (ms in NaturalDelayPlanner.broadcastSilenceSegments(gapIndex, level)) {
                if (ms <= 0L) continue
                sources += silenceSource(ms)
                durations += ms
            }
            return GapBuild(sources = sources, durationsMs = durations)
        }
        val sources = mutableListOf<MediaSource>()
        val durations = mutableListOf<Long>()
        val shortMs = NaturalDelayPlanner.shortSilenceMs(gapIndex, level)
        if (shortMs > 0L) {
            sources += silenceSource(shortMs)
            durations += shortMs
        }
        repeat(NaturalDelayPlanner.longerSilenceCount(level)) {
            sources += silenceSource(2_500L)
            durations += 2_500L
        }
        if (NaturalDelayPlanner.insertVocal(gapIndex, level)) {
            val vocal = pickNaturalPauseFile()
            if (vocal != null) {
                // A vocal pause of unreadable length is recorded as 700 ms.
                val vocalMs = AudioFileDuration.durationMs(vocal.absolutePath) ?: 700L
                sources += clipSource(vocal.absolutePath)
                durations += vocalMs
            } else {
                // Without a usable vocal file, 1000 ms of silence takes its place in the gap.
                sources += silenceSource(1_000L)
                durations += 1_000L
            }
        }
        return GapBuild(sources = sources, durationsMs = durations)
    }

    /** Narration clips with natural gap windows (silence/vocal filler between clips). */
    private fun buildPlaylist(
        clips: List<String>,
        durationsMsHint: List<Long>?,
    ): PlaylistBuild {
        // Empty input gives empty lists and leaves playbackLeadInMs unchanged.
        if (clips.isEmpty()) {
            return PlaylistBuild(
                sources = emptyList(),
                windowDurationsMs = emptyList(),
                clipWindowIndices = emptyList(),
                clipDurationsMs = emptyList(),
            )
        }
        // A positive hint from the manifest is used first, then the file's measured duration, then
        // 0.
        val clipDurations = clips.mapIndexed { index, path ->
            durationsMsHint?.getOrNull(index)?.takeIf { it > 0L }
                ?: AudioFileDuration.durationMs(path)
                ?: 0L
        }
        val sources = mutableListOf<MediaSource>()
        val windowDurations = mutableListOf<Long>()
        val clipWindowIndices = mutableListOf<Int>()
        // Side effect: recomputes the SCO lead-in from the current link state, which virtual
        // position and duration then subtract.
        playbackLeadInMs = currentScoLeadInMs()
        if (playbackLeadInMs > 0L) {
            sources += silenceSource(playbackLeadInMs)
            windowDurations += playbackLeadInMs
            log.audio("playback_sco_lead_in", "ms=$playbackLeadInMs")
        }
        // Clips a (4000 ms) and b (3000 ms), a 350 ms lead-in and one 2500 ms gap give windows
        // [350, 4000, 2500, 3000] and clip windows [1, 3]. A gap follows every clip but the last.
        clips.forEachIndexed { index, path ->
            clipWindowIndices += sources.size
            sources += clipSource(path)
            windowDurations += clipDurations[index]
            if (index < clips.lastIndex) {
                val gap = buildGapSources(index)
                sources += gap.sources
                windowDurations += gap.durationsMs
            }
        }
        return PlaylistBuild(
            sources = sources,
            windowDurationsMs = windowDurations,
            clipWindowIndices = clipWindowIndices,
            clipDurationsMs = clipDurations,
        )
    }

    /**
     * Picks a random natural pause clip that is cached locally for the voice and guide language,
     * falling back by index to the English clip. Returns null when none is cached or anything
     * throws.
     */
    private fun pickNaturalPauseFile(): File? =
        try {
            val voiceId = TtsVoiceCatalog.normalize(ttsVoiceId, "onyx")
            val lang = guideLanguageCode.trim().lowercase().ifBlank { "en" }
            val kind = CannedIntroKind.NaturalPause
            val kindKey = CannedIntroSync.kindKey(kind)
            val scripts = CannedIntroScripts.scriptsFor(kind, lang, context)
            // The indices are shuffled so the choice varies, and the first index with a cached
            // file wins.
            scripts.indices.shuffled().firstNotNullOfOrNull { index ->
                val hash = CannedIntroSync.sha256(scripts[index])
                when {
                    cannedIntroSync.hasLocalClip(voiceId, kindKey, index, hash, lang) ->
                        cannedIntroSync.clipFile(voiceId, kindKey, index, lang)
                    lang != "en" -> {
                        val enScripts = CannedIntroScripts.scriptsFor(kind, "en", context)
                        val enHash = enScripts.getOrNull(index)?.let { CannedIntroSync.sha256(it) }
                        if (enHash != null && cannedIntroSync.hasLocalClip(voiceId, kindKey, index, enHash, "en")) {
                            cannedIntroSync.clipFile(voiceId, kindKey, index, "en")
                        } else {
                            null
                        }
                    }
                    else -> null
                }
            }
        } catch (e: Exception) {
            null
        }

    /**
     * Re-reads the manifest once the loaded clips have ended. ClipWaitPolicy decides from the
     * cached and latest flags whether to keep waiting; otherwise the playlist is treated as
     * complete and ends normally.
     */
    private fun refreshPlaylistCompleteFromDisk() {
        val path = activePath ?: return
        if (!GuideAudioPlaylist.isPlaylistPath(path)) return
        val latest = GuideAudioPlaylist.read(File(path))?.complete
        if (ClipWaitPolicy.shouldHoldForNextClip(playlistComplete, latest)) return
        if (!playlistComplete) {
            log.audio("playlist_complete_reread", "path=$path")
        }
        playlistComplete = true
    }

    /**
     * Last narration clip ended but the playlist is not finished — play canned fillers until
     * the next clip merges, timeout, or [completePlaybackStop].
     */
    private var clipWaitFillerCount: Int = 0

    /**
     * Starts one filler cycle: a canned filler, if one resolves, then CLIP_WAIT_GAP_MS of silence
     * replace the player's sources. When they end, the last window ends again and the listener
     * calls back here. Cycles repeat until a clip arrives, the manifest completes, or
     * CLIP_WAIT_MAX_MS has passed since the first cycle.
     */
    private fun beginClipWaitFiller() {
        if (broadcastTimelineActive) {
            beginBroadcastClipWaitHold()
            return
        }
        holdingForNextClip = true
        publishState()
        scope.launch {
            // The coroutine starts on Main.immediate, yet the state may have moved on before it
            // runs, so the same guard is repeated after the IO hop.
            if (!holdingForNextClip || playlistComplete || clipWaitTimedOut) return@launch
            // The first cycle stamps the start of the wait and later cycles measure against it. A
            // cycle starting 62 s after the first gives up.
            if (clipWaitFillerCount == 0) {
                clipWaitStartedAtMs = SystemClock.elapsedRealtime()
            }
            val waitedMs = SystemClock.elapsedRealtime() - clipWaitStartedAtMs
            if (waitedMs >= CLIP_WAIT_MAX_MS) {
                playClipWaitTimeoutGiveUp(waitedMs)
                return@launch
            }
            // Post-increment, so the first cycle logs as cycle 0.
            val cycle = clipWaitFillerCount++
            val clip = withContext(Dispatchers.IO) {
                prepareClipWaitFillerClip()
            }
            if (!holdingForNextClip || playlistComplete || clipWaitTimedOut) return@launch
            val sources = mutableListOf<MediaSource>()
            clip?.let {
                sources += mediaSourceFactory.createMediaSource(
                    buildGuideMediaItem(
                        it.audioFile.absolutePath,
                        context.getString(R.string.media_clip_wait_moment),
                        lastArtist,
                    ),
                )
            }
            sources += silenceSource(CLIP_WAIT_GAP_MS)
            // Replacing the sources with resetPosition true discards the playlist windows;
            // appendClipUnlocked or seekVirtual rebuild them later.
            player.setMediaSources(sources, true)
            player.prepare()
            applyGuideVolume()
            player.play()
            requestAudioFocus()
            ensurePlaybackService()
            if (clip != null) {
                log.audio(
                    "clip_wait_filler",
                    "cycle=$cycle index=${clip.index} gapMs=$CLIP_WAIT_GAP_MS " +
                        "path=$activePath waitedMs=$waitedMs",
                )
            } else {
                log.audio(
                    "clip_wait_silence",
                    "cycle=$cycle gapMs=$CLIP_WAIT_GAP_MS path=$activePath waitedMs=$waitedMs",
                )
            }
        }
    }

    /**
     * Broadcast timeline: do not play fillers while waiting for the next chapter;
     * hold on the current clip and re-check for [appendClip] on an interval.
     */
    internal fun beginBroadcastClipWaitHold() {
        // Pauses on the current clip and polls every CLIP_WAIT_GAP_MS. appendClip, a complete
        // manifest or the timeout ends the hold.
        holdingForNextClip = true
        clipWaitHoldJob?.cancel()
        player.pause()
        publishState()
        // Keeps the start time of a wait already under way. The count is at least 1, so a later
        // filler call does not stamp a new start.
        if (clipWaitFillerCount == 0) {
            clipWaitStartedAtMs = SystemClock.elapsedRealtime()
        }
        clipWaitFillerCount = clipWaitFillerCount.coerceAtLeast(1)
        log.audio("clip_wait_broadcast_hold", "path=$activePath")
        clipWaitHoldJob = scope.launch {
            while (holdingForNextClip && !playlistComplete && !clipWaitTimedOut) {
                val waitedMs = SystemClock.elapsedRealtime() - clipWaitStartedAtMs
                if (waitedMs >= CLIP_WAIT_MAX_MS) {
                    playClipWaitTimeoutGiveUp(waitedMs)
                    return@launch
                }
                delay(CLIP_WAIT_GAP_MS)
            }
        }
    }

    /** Rebuild clip windows + silence lead-in when broadcast / playback-speed state changes. */
    internal fun rebuildPlaylistPreservingPosition() {
        // Only loaded playlists are rebuilt. Position is read before buildPlaylist can change the
        // lead-in, and play resumes only if it was truly playing rather than held.
        val path = activePath ?: return
        if (!GuideAudioPlaylist.isPlaylistPath(path) || playlistClipPaths.isEmpty()) return
        val virtualMs = virtualPositionMs()
        val wasPlaying = player.isPlaying && !holdingForNextClip && !holdingForCatchUp
        val built = buildPlaylist(playlistClipPaths, playlistDurationsMs)
        if (built.sources.isEmpty()) return
        windowDurationsMs = built.windowDurationsMs
        clipWindowIndices = built.clipWindowIndices
        player.setMediaSources(built.sources, true)
        player.prepare()
        seekVirtual(virtualMs, wasPlaying)
        if (!wasPlaying) {
            player.playWhenReady = false
            player.pause()
            publishState()
        }
        log.audio(
            "playlist_rebuild_broadcast",
            "path=$path windows=${built.sources.size} positionMs=$virtualMs broadcast=$broadcastTimelineActive",
        )
    }

    /**
     * Guards are repeated because this runs in coroutines. After the IO hop, hold and completeness
     * are checked once more, then the wait is marked timed out so the next end pauses through
     * finishClipWaitTimeout.
     */
    private suspend fun playClipWaitTimeoutGiveUp(waitedMs: Long) {
        if (!holdingForNextClip || playlistComplete || clipWaitTimedOut) return
        // In broadcast mode no message plays; the hold just ends paused.
        if (broadcastTimelineActive) {
            clipWaitTimedOut = true
            finishClipWaitTimeout()
            log.audio("clip_wait_timeout_broadcast", "waitedMs=$waitedMs path=$activePath")
            return
        }
        val kind = classifyClipWaitTimeout()
        val prepared = withContext(Dispatchers.IO) {
            cannedIntroPlayer.prepareCached(kind)
        }
        if (!holdingForNextClip || playlistComplete) return
        clipWaitTimedOut = true
        log.audio(
            "clip_wait_timeout",
            "kind=${kind.name} waitedMs=$waitedMs online=${networkMonitor.isOnline.value} path=$activePath",
        )
        // With no cached clip of the chosen kind, the wait ends paused at once.
        if (prepared == null) {
            finishClipWaitTimeout()
            return
        }
        // The message replaces all sources. When it ends, the listener sees clipWaitTimedOut and
        // pauses.
        player.setMediaItem(
            buildGuideMediaItem(
                prepared.audioFile.absolutePath,
                context.getString(R.string.media_clip_wait_paused),
                lastArtist,
            ),
        )
        player.prepare()
        applyGuideVolume()
        player.play()
        requestAudioFocus()
        ensurePlaybackService()
    }

    private suspend fun classifyClipWaitTimeout(): CannedIntroKind {
        // Being offline decides first, and the simulated outage flag skips the probe. Otherwise a
        // reachable health endpoint means the server is up but the clip did not arrive.
        val online = networkMonitor.isOnline.value
        if (!online) {
            return CannedIntroKind.ClipWaitOffline
        }
        if (clientConfig.isSimulateServerDown) {
            return CannedIntroKind.ClipWaitServerDown
        }
        val serverReachable = withContext(Dispatchers.IO) {
            probeGuideServerReachable()
        }
        return if (serverReachable) {
            CannedIntroKind.ClipWaitFailed
        } else {
            CannedIntroKind.ClipWaitServerDown
        }
    }

    private suspend fun probeGuideServerReachable(): Boolean =
        withTimeoutOrNull(CLIP_WAIT_HEALTH_TIMEOUT_MS) {
            runCatching {
                val response = httpClient.get("${auth.apiRoot()}health")
                response.status.isSuccess()
            }.getOrDefault(false)
        } ?: false

    private fun finishClipWaitTimeout() {
        // Ends the wait paused on whatever is loaded and stops the service, but keeps activePath
        // and the playlist bookkeeping.
        holdingForNextClip = false
        clipWaitHoldJob?.cancel()
        clipWaitHoldJob = null
        player.pause()
        publishState()
        stopPlaybackService()
        log.audio("clip_wait_timeout_paused", "path=$activePath")
    }

    internal fun applyEffectivePlaybackSpeed() {
        // Settings out of range are clamped, so 3.0 plays at 2.0 and 0.25 plays at 0.5.
        val speed = playbackSpeed.coerceIn(0.5f, 2f)
        player.setPlaybackSpeed(speed)
    }

    internal fun applyGuideVolume() {
        // Combines the settings volume with the coordinator's current competition boost.
        playbackGain.apply(
            player = player,
            volume = guideVolume,
            extraBoostMb = handsFreeMediaCoordinator.guideCompetitionBoostMb(),
        )
    }

    /**
     * When far behind while following in sync, jump ahead inside the current clip.
     */
    internal fun maybeSimulateCatchUpSeek() {
        // Acts only while following, not holding, and inside a clip window. A drift of -12000
        // means 12000 behind and a wanted jump of 9000, capped at 8000. At 1000 ms in a 4000 ms
        // clip the target is capped at 3920, a jump of 2920.
        if (!insyncFollowing || holdingForCatchUp || holdingForNextClip) return
        val behind = -insyncDriftMs
        if (behind < CATCH_UP_BEHIND_THRESHOLD_MS) return
        val window = player.currentMediaItemIndex
        if (window < 0 || window !in clipWindowIndices) return
        val targetJumpMs =
            (behind - CATCH_UP_OK_MS)
                .coerceIn(0L, CATCH_UP_SIM_SEEK_MAX_MS)
        // Jumps under 400 ms, and targets that move less than 200 ms after the end cap, are
        // skipped.
        if (targetJumpMs < 400L) return
        val current = player.currentPosition.coerceAtLeast(0L)
        val windowDur = windowDurationMs(window)
        val target = (current + targetJumpMs).coerceAtMost((windowDur - 80L).coerceAtLeast(0L))
        if (target <= current + 200L) return
        player.seekTo(window, target)
        log.audio(
            "insync_catchup_sim_seek",
            "jumpMs=${target - current} driftMs=$insyncDriftMs window=$window",
        )
        publishState()
    }

    /**
     * Ahead by more than 7500 ms, playback pauses for the drift clamped to 7500..12000 ms: a drift
     * of 9000 pauses 9000, a drift of 20000 pauses 12000. Otherwise the checks for being behind
     * run.
     */
    private fun onLeftChapterClip(resumeWindow: Int) {
        if (!insyncFollowing || holdingForCatchUp || holdingForNextClip) return
        when {
            insyncDriftMs > CATCH_UP_AHEAD_THRESHOLD_MS -> {
                val stretchMs =
                    insyncDriftMs.coerceIn(
                        CATCH_UP_AHEAD_THRESHOLD_MS,
                        CATCH_UP_MAX_STRETCH_MS,
                    )
                beginCatchUpHold(stretchMs, resumeWindow)
            }
            else -> {
                maybeSkipGapIfBehind(resumeWindow)
                maybeSimulateCatchUpSeek()
            }
        }
    }

    /** Pause after a clip ends until playback is back in sync. */
    private fun beginCatchUpHold(stretchMs: Long, resumeWindow: Int) {
        // During the hold isPlaying is still reported as true, because publishState ORs in
        // holdingForCatchUp.
        val stretch = stretchMs.coerceAtLeast(0L)
        if (stretch <= 0L) return
        holdingForCatchUp = true
        catchUpHoldJob?.cancel()
        player.pause()
        publishState()
        log.audio(
            "insync_catchup_hold",
            "stretchMs=$stretch driftMs=$insyncDriftMs resumeWindow=$resumeWindow",
        )
        catchUpHoldJob = scope.launch {
            delay(stretch)
            holdingForCatchUp = false
            catchUpHoldJob = null
            if (activePath == null) return@launch
            // Resumes at the next clip window after resumeWindow, skipping the gap: clip windows
            // [0, 2, 4] and resumeWindow 1 give 2. Past the last clip it stays on resumeWindow,
            // raised to at least the first clip window.
            val skipTo =
                clipWindowIndices.firstOrNull { it > resumeWindow }
                    ?: resumeWindow.coerceAtLeast(clipWindowIndices.minOrNull() ?: 0)
            player.seekTo(skipTo, 0L)
            applyGuideVolume()
            player.play()
            requestAudioFocus()
            ensurePlaybackService()
            publishState()
            log.audio("insync_catchup_released", "resumeWindow=$skipTo stretchMs=$stretch")
        }
    }

    internal fun cancelCatchUpHold(resume: Boolean) {
        // Returns early when there is nothing to cancel. resume true restarts play only when
        // something is loaded.
        if (!holdingForCatchUp && catchUpHoldJob == null) return
        holdingForCatchUp = false
        catchUpHoldJob?.cancel()
        catchUpHoldJob = null
        if (resume && activePath != null) {
            applyGuideVolume()
            player.play()
            requestAudioFocus()
            ensurePlaybackService()
            publishState()
            log.audio("insync_catchup_hold_cancel", "resume=true")
        }
    }

    /** When far behind, skip from a gap window to the next clip. */
    internal fun maybeSkipGapIfBehind(currentWindow: Int) {
        // Skips only when at least 7500 ms behind and inside a gap window. A drift of -8000 in
        // window 1, with clip windows [0, 2], seeks to window 2 at 0; a gap after the last clip
        // has no target and stays.
        if (!insyncFollowing || holdingForCatchUp || holdingForNextClip) return
        if (insyncDriftMs > -CATCH_UP_BEHIND_THRESHOLD_MS) return
        if (currentWindow < 0 || currentWindow in clipWindowIndices) return
        val nextClip = clipWindowIndices.firstOrNull { it > currentWindow } ?: return
        player.seekTo(nextClip, 0L)
        if (!player.isPlaying) {
            player.play()
        }
        log.audio(
            "insync_catchup_skip_gap",
            "from=$currentWindow to=$nextClip driftMs=$insyncDriftMs",
        )
        publishState()
    }

    internal fun publishState() {
        // Each publish recomputes virtual position and duration from the window lists, so it must
        // run after those lists change.
        _state.value = InlinePlaybackState(
            audioPath = activePath,
            isPlaying = player.isPlaying || holdingForCatchUp,
            positionMs = virtualPositionMs(),
            durationMs = virtualDurationMs(),
        )
    }

    /**
     * Matching lists: one duration for each gap source.
     */
    private data class GapBuild(
        val sources: List<MediaSource>,
        val durationsMs: List<Long>,
    )

    /**
     * sources and windowDurationsMs hold one entry per window; clipWindowIndices and
     * clipDurationsMs hold one per clip.
     */
    private data class PlaylistBuild(
        val sources: List<MediaSource>,
        val windowDurationsMs: List<Long>,
        val clipWindowIndices: List<Int>,
        val clipDurationsMs: List<Long>,
    )

    /**
     * Times in milliseconds. Being 7500 ahead or behind starts catch-up; a hold lasts at most
     * 12000; a jump leaves 3000 of drift and moves at most 8000. Clip waits cycle every 10000,
     * give up after 60000 and allow the health probe 2500.
     */
    companion object {
        private const val CATCH_UP_AHEAD_THRESHOLD_MS = 7_500L
        private const val CATCH_UP_BEHIND_THRESHOLD_MS = 7_500L
        private const val CATCH_UP_MAX_STRETCH_MS = 12_000L
        private const val CATCH_UP_OK_MS = 3_000L
        private const val CATCH_UP_SIM_SEEK_MAX_MS = 8_000L
        private const val CLIP_WAIT_GAP_MS = 10_000L
        private const val CLIP_WAIT_HEALTH_TIMEOUT_MS = 2_500L
        private const val CLIP_WAIT_MAX_MS = 60_000L
        private const val IDLE_MEDIA_ID = "idle_session"
    }
}
