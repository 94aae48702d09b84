package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.engage.EngageDistanceFormat
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink
import com.lanvotia.anyaudioguide.data.engage.TourEngagePrompts
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripUi
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.PresenceLabels
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    private val guideRepository: GuideRepository,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val tripSync: TripSync,
    private val authRepository: AuthRepository,
    private val tourEngageDeepLink: TourEngageDeepLink,
    private val userSafety: UserSafetyRepository,
    private val log: AppLogger,
) : ViewModel() {

    private var deferHandsFreeUntilReplyTripId: Long? = null
    private var pendingQuickStartText: String? = null
    private var pendingQuickStartTripId: Long? = null
    private var queuedEngageText: String? = null
    private var queuedRoutePreviewBlock: String? = null

    val pipelineState: StateFlow<GuidePipelineState>
    val inlinePlayback: StateFlow<InlinePlaybackState>
    val isOnline: StateFlow<Boolean>
    val recordingProgress: StateFlow<RecordingProgress>
    val canSeeMessageDebugInfo: StateFlow<Boolean>
    val guideStyle: StateFlow<GuideStylePrefs>
    val playbackSpeed: StateFlow<Float>
    val gpsEnabled: StateFlow<Boolean>
    val guideVolume: StateFlow<Float>
    val cueVolume: StateFlow<Float>
    val showDeleteAudioButton: StateFlow<Boolean>
    private val _activeTrip: MutableStateFlow<TripEntity?>
    val activeTrip: StateFlow<TripEntity?>
    val pendingStopConfirm: StateFlow<PendingStopConfirm?>
    val tripOpenProgress: StateFlow<TripOpenProgress?>
    val chatHistoryRetryPending: StateFlow<Boolean>
    val savedTrips: StateFlow<List<TripEntity>>
    val savedToursTotal: StateFlow<Int>
    val savedToursLoadAllState: StateFlow<SavedToursLoadAllState>
    val stops: StateFlow<List<PlaceEntity>>
    val dashboardCurrentStopName: StateFlow<String?>
    val conversationTurns: StateFlow<List<ConversationTurnEntity>>
    val stopBarHiddenThisSession: StateFlow<Boolean>
    val canLoadOlderChat: StateFlow<Boolean>
    val chatMessages: StateFlow<List<ChatMessageItem>>
    val hasQueuedOfflineMessage: StateFlow<Boolean>
    val regeneratingAudioTurnIds: StateFlow<Set<Long>>
    val suggestedQuickReplyIds: StateFlow<List<String>>
    val message: StateFlow<String?>
    val showFreeTourCapDialog: StateFlow<Boolean>
    val insyncEnabled: StateFlow<Boolean>
    val hostControlsLocked: StateFlow<Boolean>
    val presenceCount: StateFlow<Int>
    val presenceLine: StateFlow<String?>
    val presenceNames: StateFlow<List<String>>
    val presenceChips: StateFlow<List<PresenceLabels.Chip>>
    val insyncLeaderLabel: StateFlow<String?>
    val hostDisplayName: StateFlow<String?>
    val insyncCatchingUp: StateFlow<Boolean>
    val pendingJoinCode: StateFlow<String?>
    val pendingEngage: StateFlow<EngageRequest?>
    val pendingNotificationAction: StateFlow<GuideNotificationActions.Request?>
    val queueStrip: StateFlow<GuideQueueStripUi>
    private val _selfServerUserId: MutableStateFlow<Long?>
    val selfServerUserId: StateFlow<Long?>

    fun queueRoutePreviewBlock(block: String) {
        // A blank block is stored as null, which also drops any block queued earlier.
        queuedRoutePreviewBlock = block.trim().ifBlank { null }
        log.ui("route_preview_queued", "len=${queuedRoutePreviewBlock?.length ?: 0}")
    }

    /** Stores the quick-start opener text for the trip and defers hands-free until the first reply. */
    fun armQuickStartOpener(tripId: Long, text: String) {
        pendingQuickStartTripId = tripId
        // Blank text becomes null, but the trip id and hands-free deferral are still set.
        pendingQuickStartText = text.trim().ifBlank { null }
        // Hands-free stays deferred for this trip until its first reply arrives.
        deferHandsFreeUntilReplyTripId = tripId
        log.ui(
            "quick_start_armed",
            "tripId=$tripId len=${pendingQuickStartText?.length ?: 0}",
        )
    }

    fun blockUser(userId: Long, displayName: String) {
        // Non-positive ids are ignored without a message.
        if (userId <= 0L) return
        val selfId = _selfServerUserId.value
        // The self check only runs once the own server id is known; while it is null, any positive
        // id goes through.
        if (selfId != null && userId == selfId) {
            showMessage(context.getString(R.string.msg_cannot_block_self))
            return
        }
        viewModelScope.launch {
            try {
                userSafety.blockUser(userId)
                showMessage(context.getString(R.string.msg_blocked_user, displayName))
                log.ui("user_blocked", "userId=$userId")
            } catch (e: Exception) {
                // The exception's own message is shown when present, otherwise the generic failure
                // string.
                showMessage(e.message ?: context.getString(R.string.msg_could_not_block_user))
            }
        }
    }

    fun banUser(userId: Long, displayName: String) {
        if (userId <= 0L) return
        // Without an active trip there is nothing to ban from, so this returns silently.
        val trip = _activeTrip.value ?: return
        val role = trip.membershipRole
        // Only the "owner" role may ban; the comparison ignores case.
        if (role.equals("owner", ignoreCase = true).not()) {
            showMessage(context.getString(R.string.msg_only_host_ban))
            return
        }
        val selfId = _selfServerUserId.value
        if (selfId != null && userId == selfId) {
            showMessage(context.getString(R.string.msg_cannot_ban_self))
            return
        }
        viewModelScope.launch {
            try {
                // Uses the trip captured above, so the ban targets the trip that passed the role
                // check even if the active trip changes before this runs.
                tripSync.banMember(trip.id, userId)
                showMessage(context.getString(R.string.msg_banned_user, displayName))
                log.ui("user_banned", "userId=$userId")
            } catch (e: Exception) {
                // The exception's own message is shown when present, otherwise the generic failure
                // string.
                showMessage(e.message ?: context.getString(R.string.msg_could_not_ban_guest))
            }
        }
    }

    /** Turns the pending engage deep link into a prompt and sends or queues it. */
    fun consumeEngageAndSend() {
        // Peek rather than consume, so the request stays pending while there is no active trip
        // (checked below) and can be sent once a trip opens.
        val req = tourEngageDeepLink.peek() ?: return
        val prompt = TourEngagePrompts
        // A null or blank label falls back to the formatted zero distance, so prompts always get a
        // distance string.
        val distance = req.distanceLabel?.takeIf { it.isNotBlank() } ?: EngageDistanceFormat.format(0)
        val text = when (req.kind.lowercase()) {
            "poi" -> prompt.poi(
                context,
                req.stopName ?: prompt.thisPlaceFallback(context),
                distance,
            )
            "approach" -> prompt.approach(
                context,
                req.stopName ?: currentStopName() ?: prompt.nextStopFallback(context),
                distance,
            )
            "morning" -> prompt.morning(context)
            "evening" -> prompt.evening(context)
            "itinerary" -> prompt.itinerary(context)
            else -> {
                // An unrecognised kind can never become a prompt, so it is dropped here instead of
                // staying pending forever.
                tourEngageDeepLink.consume()
                return
            }
        }
        if (_activeTrip.value == null) return
        // Consume only after the prompt text is built and a trip exists; both earlier exits leave
        // a valid request pending.
        tourEngageDeepLink.consume()
        submitEngageText(text)
    }

    private fun submitEngageText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        val state = guideRepository.pipelineState.value
        // Any state other than Idle, Error or Recording counts as busy and queues the text instead
        // of sending it.
        val busy = state !is GuidePipelineState.Idle &&
            state !is GuidePipelineState.Error &&
            state !is GuidePipelineState.Recording
        val playing = state is GuidePipelineState.Playing && guideAudioPlayer.state.value.isPlaying()
        if (busy || playing) {
            // Only one engage text is held; a newer one replaces any earlier text still waiting.
            queuedEngageText = trimmed
            log.ui("engage_queued", "len=${trimmed.length} state=${state::class.simpleName}")
            return
        }
        sendTextMessage(trimmed)
    }

    private fun flushQueuedEngage() {
        val text = queuedEngageText ?: return
        // Cleared before sending, so a repeated flush call cannot send the same text twice.
        queuedEngageText = null
        log.ui("engage_flush", "len=${text.length}")
        sendTextMessage(text)
    }

    fun placePhotoApiRoot(): String? = authRepository.apiRoot()

    suspend fun placePhotoBearer(): String? = authRepository.bearerAccessToken()
}
