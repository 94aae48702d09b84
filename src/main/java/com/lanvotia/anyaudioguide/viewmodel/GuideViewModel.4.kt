package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.billing.ExplorerPlan
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

/**
 * Holds one signed-in account's trip, chat and playback state; an account switch must clear all of
 * it before reloading (see resetSessionAfterAccountSwitch).
 */
class GuideViewModel(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    val guideAudioPlayer: GuideAudioPlayer,
    private val tripRealtime: TripRealtimeClient,
    private val tourPlaybackSync: TourPlaybackSync,
    private val tourLocationShare: TourLocationShare,
    private val profile: ProfileRepository,
    private val log: AppLogger,
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())
    private val _savedToursTotal = MutableStateFlow(0)
    private val _savedToursExpanded = MutableStateFlow(false)
    private val _savedToursLoadAllState = MutableStateFlow<SavedToursLoadAllState>(SavedToursLoadAllState.Resting)

    /** Stops of the active trip. */
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    /** Chat history stored for the active trip. */
    private val _persistedChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    /** Session-only chat rows. */
    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    // Full chat list: persisted rows (via [buildChatMessages]) + ephemeral rows, oldest-first.
    private val chatMessages: StateFlow<List<ChatMessageItem>> = combine(
        _persistedChatMessages,
        _ephemeralChatMessages,
    ) { persisted, ephemeral ->
        (persisted + ephemeral).sortedBy { it.timestampMillis }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Guide request waiting to be handled offline. */
    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)

    /** Turn ids whose audio is currently being regenerated. */
    private val _regeneratingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())

    /** Suggested quick-reply ids. */
    private val _suggestedQuickReplyIds = MutableStateFlow<List<String>>(emptyList())

    val headsetPermissionNeeded: SharedFlow<Unit>

    private val _pendingImagePath = MutableStateFlow<String?>(null)
    val pendingImagePath: StateFlow<String?> = _pendingImagePath.asStateFlow()

    private val _composerDraft = MutableStateFlow("")
    val composerDraft: StateFlow<String> = _composerDraft.asStateFlow()

    val handsFreeEnabled: StateFlow<Boolean>
    val handsFreeForceLive: StateFlow<Boolean>
    val handsFreeSilenceMs: StateFlow<Long>
    val guideSoundMode: StateFlow<GuideSoundMode>
    val audioMuted: StateFlow<Boolean>
    val cannedIntroBusy: StateFlow<Boolean>

    /** Clears trip, chat and playback state after the signed-in account changes, then reloads the trip. */
    private suspend fun resetSessionAfterAccountSwitch(previousUserId: Long) {
        log.ui("account_switch_reset", "previousUserId=$previousUserId")
        // Cancels the pipeline before stopping audio and clearing chat state.
        guideRepository.cancelPipeline()
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        guideRepository.onPlaybackComplete()
        _pendingImagePath.value = null
        _persistedChatMessages.value = emptyList()
        _ephemeralChatMessages.value = emptyList()
        _pendingOfflineRequest.value = null
        _regeneratingAudioTurnIds.value = emptySet()
        _suggestedQuickReplyIds.value = emptyList()
        // Must run before _activeTrip is nulled, because the server trip id to unsubscribe is read
        // from it.
        _activeTrip.value?.serverTripId?.let { tripRealtime.unsubscribe(it) }
        _activeTrip.value = null
        tourPlaybackSync.onTripChanged(null, null, null)
        tourLocationShare.onTripCleared()
        _savedTrips.value = emptyList()
        _savedToursTotal.value = 0
        _savedToursExpanded.value = false
        _savedToursLoadAllState.value = SavedToursLoadAllState.Resting
        _stops.value = emptyList()
        // Runs after every in-memory field is cleared, and refreshTripInternal runs last, so the
        // reload starts from an empty session.
        tripRepository.clearActiveTripForAccountSwitch()
        refreshTripInternal(false)
    }

    fun setComposerDraft(text: String) {
        _composerDraft.value = text
    }

    fun clearComposerDraft() {
        _composerDraft.value = ""
    }

    private fun onSpotifyAuthText(text: String, audioPath: String?) {
        showSpotifyApproveChat(text, audioPath)
    }

    private fun onHandsFreeInit() {
        setHandsFreeEnabled(false)
    }

    /** Builds chat rows from saved turns, guides and place mentions on the IO dispatcher. */
    private suspend fun buildChatMessages(
        turns: List<ConversationTurnEntity>,
        guides: List<GuideEntity>,
        placeMentions: List<ConversationPlaceMentionEntity>,
        selfServerUserId: Long?,
    ): List<ChatMessageItem> = withContext(Dispatchers.IO) {
        // Text for one stored turn. Guide text is returned verbatim only when relayle is set or a
        // persona is present; otherwise the turn goes through ConversationFormatter.
        val dbText =
            fun(
                audioPath: String?,
                tripServerTripId: Long?,
                created: String,
                persona: String?,
                relayle: Boolean,
                kind: ChatMessageKind,
            ): String? {
                // The first guide whose relativeAudioPath equals audioPath; a null audioPath
                // matches a guide with a null path.
                val guide = guides.find { it.relativeAudioPath == audioPath }
                if ((relayle || persona != null) && guide?.textContent != null) {
                    return guide.textContent
                }
                // Mentions are kept only for the turn's server trip; with no server trip id the
                // list is empty.
                val mentions =
                    tripServerTripId
                        ?.let { tripId -> placeMentions.filter { it.serverTripId == tripId } }
                        .orEmpty()
                val headerLabel =
                    when (kind) {
                        ChatMessageKind.USER -> context.getString(R.string.guide_chat_header_you)
                        ChatMessageKind.ASSISTANT -> context.getString(R.string.guide_chat_header_guide)
                        ChatMessageKind.SYSTEM ->
                            context.getString(R.string.guide_chat_header_system)
                    }
                // Falls back to an empty name when no profile is cached.
                val userName = profile.cachedMe.value?.userName ?: ""
                return ConversationFormatter.formatTurn(
                    headerLabel = headerLabel,
                    created = created,
                    audioPath = audioPath,
                    persona = persona,
                    relayle = relayle,
                    guide = guide,
                    mentions = mentions,
                    userDisplayName = userName,
                )
            }
        buildChatMessages2(placeMentions, guides, turns, dbText, selfServerUserId)
    }

    /**
     * Plays a chat clip, or toggles it if it is already the current clip, and reports the
     * resulting transport action.
     */
    fun toggleChatAudio(audioPath: String) {
        val message = chatMessages.value.firstOrNull { it.audioPath == audioPath }
        // Label is the first line of the message text, at most 80 characters, or null when no chat
        // row uses this path.
        val trackLabel = message?.text?.lineSequence()?.firstOrNull()?.take(80)
        // Both values must be captured before play/toggle changes the player state.
        val wasSameClip = guideAudioPlayer.state.value.audioPath == audioPath
        val wasPlaying = guideAudioPlayer.state.value.isPlaying
        if (!wasSameClip) {
            guideAudioPlayer.play(audioPath, trackLabel = trackLabel)
        } else {
            guideAudioPlayer.toggle(audioPath)
        }
        val nowPlaying = guideAudioPlayer.state.value.isPlaying
        // Only a same-clip toggle that stops playback counts as "pause". A new clip, or toggling a
        // paused clip, is reported as "play".
        val action = when {
            !wasSameClip -> "play"
            wasPlaying && !nowPlaying -> "pause"
            else -> "play"
        }
        if (action == "play") resumeIncompleteGuideAudio(audioPath)
        emitInsyncTransport(action, message?.id, audioPath, nowPlaying)
    }

    /** Stop local tour-chat playback. */
    fun stopChatAudio() {
        stopPlayback()
    }

    /** Seek then play. */
    fun seekChatAudio(audioPath: String, positionMs: Long) {
        val message = chatMessages.value.firstOrNull { it.audioPath == audioPath }
        val trackLabel = message?.text?.lineSequence()?.firstOrNull()?.take(80)
        guideAudioPlayer.seekAndPlay(audioPath, positionMs, trackLabel = trackLabel)
        resumeIncompleteGuideAudio(audioPath)
        // Reported as playing, because seekAndPlay always starts playback.
        emitInsyncTransport("seek", message?.id, audioPath, playing = true, positionMs = positionMs)
    }

    /** Relative chat skip — uses live playback duration for [audioPath]. */
    fun skipChatAudio(audioPath: String, deltaMs: Long) {
        val playback = guideAudioPlayer.state.value
        // Skips apply only to the clip currently loaded; for any other path nothing happens.
        if (playback.audioPath != audioPath) return
        val message = chatMessages.value.firstOrNull { it.audioPath == audioPath }
        val trackLabel = message?.text?.lineSequence()?.firstOrNull()?.take(80)
        // Clamped to [0, duration], with a negative duration treated as 0. Example: position 5000,
        // delta -10000 gives 0; position 58000, delta +10000, duration 60000 gives 60000.
        val target = (playback.positionMs + deltaMs).coerceIn(0L, playback.durationMs.coerceAtLeast(0L))
        // Keeps the prior play/pause state, so resume and the reported playing flag follow it.
        guideAudioPlayer.seekToPath(audioPath, target, wasPlaying = playback.isPlaying, trackLabel = trackLabel)
        if (playback.isPlaying) resumeIncompleteGuideAudio(audioPath)
        emitInsyncTransport(
            "seek",
            message?.id,
            audioPath,
            playing = playback.isPlaying,
            positionMs = target,
        )
    }

    /** Report local play/pause/seek to the in-sync playback sync. */
    private fun emitInsyncTransport(
        action: String,
        localTurnId: Long?,
        audioPath: String,
        playing: Boolean,
        positionMs: Long? = null,
    ) {
        tourPlaybackSync.onLocalTransport(
            action = action,
            localTurnId = localTurnId,
            audioPath = audioPath,
            positionMs = positionMs ?: guideAudioPlayer.state.value.positionMs,
            playing = playing,
        )
    }

    /**
     * Host toggle for in-sync playback. Enabling requires a plan that can host a broadcast;
     * disabling is always allowed.
     */
    fun setInsyncEnabled(enabled: Boolean) {
        // The plan check applies only when enabling; a missing cached profile passes a null plan
        // to canHostBroadcast.
        if (enabled && !ExplorerPlan.canHostBroadcast(profile.cachedMe.value?.plan)) {
            showMessage(context.getString(R.string.guide_broadcast_needs_paid))
            log.ui("insync_toggle_blocked", "plan=${profile.cachedMe.value?.plan}")
            return
        }
        tourPlaybackSync.setInsyncEnabled(enabled, notifyServer = true)
        log.ui("insync_toggle", "enabled=$enabled")
    }
}
