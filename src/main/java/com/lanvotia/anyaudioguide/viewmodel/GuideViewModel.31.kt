package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GpsAlertPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.domain.model.SingleFlightGate
import com.lanvotia.anyaudioguide.domain.pipeline.GpsEngagePolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.HandsFreeWaitingPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.QuickStartHandsFreeHold
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class GuideViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val guideRepository: GuideRepository,
    private val voiceSession: VoiceSessionController,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val gpsAlertPlayer: GpsAlertPlayer,
    private val appSettings: AppSettingsRepository,
    private val guideNotifier: GuideNotifier,
    private val log: AppLogger
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _tripOpenProgress = MutableStateFlow(TripOpenProgress())
    private val _message = MutableStateFlow("")

    private val turnQueue = GuideTurnQueue()
    private val handsFreeStartGate = SingleFlightGate()
    private var deferHandsFreeUntilReplyTripId: Long? = null
    private var overlapCapture = false
    private val _tourChatSessionActive = MutableStateFlow(false)
    private val _handsFreeEnabled = MutableStateFlow(true)

    private val _handsFreeForceLive = MutableStateFlow(false)
    private val gpsAlertLatch = GpsAlertLatch()

    /** True while the canned intro is busy; holds back hands-free capture like guide playback. */
    private val _cannedIntroBusy = MutableStateFlow(false)

    /**
     * Whether the opening reply blocks depends on the deferred trip id, the active trip id and the
     * forced-live flag together.
     */
    private fun openingReplyBlocksHandsFree(): Boolean =
        QuickStartHandsFreeHold.blocks(
            deferHandsFreeUntilReplyTripId,
            _activeTrip.value?.id,
            forceLive = _handsFreeForceLive.value
        )

    private fun releaseHandsFreeAfterOpeningReply(messages: List<ChatMessageItem>) {
        val waitingFor = deferHandsFreeUntilReplyTripId ?: return
        val trip = _activeTrip.value
        // A reply for a different or closed trip leaves the hold in place.
        if (trip == null || trip.id != waitingFor) return
        // Only a non-blank assistant message counts (role compared ignoring case). User or empty
        // messages keep hands-free held.
        val hasReply = messages.any { msg ->
            msg.role.equals("assistant", ignoreCase = true) && msg.text.isNotBlank()
        }
        if (!hasReply) return
        deferHandsFreeUntilReplyTripId = null
        log.ui("hands_free_opening_reply_ready", "tripId=$waitingFor")
        if (_handsFreeEnabled.value && _tourChatSessionActive.value) {
            maybeStartHandsFreeRecording()
        }
    }

    private fun maybeStartHandsFreeRecording() {
        if (!_tourChatSessionActive.value) return
        if (!_handsFreeEnabled.value) return
        if (_activeTrip.value == null) return
        if (!hasMicPermission()) return
        if (voiceSession.isRecording()) return
        if (!canStartGuideRequest(true)) return
        if (_tripOpenProgress.value.active) {
            log.ui("hands_free_defer_open", "tripOpenProgress=true")
            return
        }
        if (openingReplyBlocksHandsFree()) {
            log.ui("hands_free_defer_opening_reply", "tripId=${_activeTrip.value?.id}")
            return
        }
        if (guideAudioPlayer.state.value.isPlaying || _cannedIntroBusy.value) {
            log.ui("hands_free_defer_playback", "playing=${guideAudioPlayer.state.value.isPlaying}")
            return
        }
        // Overlap: a guide turn is still running; only a forced live session may capture then.
        val pipeline = guideRepository.pipelineState.value
        val overlap = HandsFreeWaitingPolicy.isTurnInFlight(pipeline) || guideRepository.isPipelineJobActive()
        if (overlap && !_handsFreeForceLive.value) return
        if (!handsFreeStartGate.tryEnter()) return
        // The checks above ran on the caller's thread. The gate admits only one start at a time,
        // so a second call returns here until the coroutine's finally releases it. Every early
        // return below still exits the gate.
        viewModelScope.launch {
            try {
                val live = guideRepository.pipelineState.value
                val turnStarted = HandsFreeWaitingPolicy.isTurnInFlight(live) || guideRepository.isPipelineJobActive()
                // Turn and opening-reply state are re-read because they can change between the
                // checks above and this coroutine running. A forced live session skips this
                // deferral, as it does above.
                if ((turnStarted || openingReplyBlocksHandsFree()) && !_handsFreeForceLive.value) {
                    log.ui("hands_free_defer_turn", "state=${live::class.simpleName}")
                    return@launch
                }
                val silenceMs = appSettings.getHandsFreeSilenceMs()
                // Rechecked after reading the setting, so that a recording started in between is
                // not claimed and started twice.
                if (voiceSession.isRecording()) return@launch
                voiceSession.claim(
                    owner = "guide",
                    config = VoiceSessionConfig.activeTripHandsFree.copy(silenceDurationMs = silenceMs)
                )
                val error = runCatching { voiceSession.start("guide") }.exceptionOrNull()
                if (error != null) {
                    // During an overlapping capture the repository is never told a recording
                    // started, so it is not told of the cancel either.
                    if (!overlap) {
                        guideRepository.onRecordingCancelled()
                    }
                    stopHandsFreeMicUnavailable()
                    log.ui("hands_free_start_failed", error.message ?: "error")
                    return@launch
                }
                // Remembers whether this capture overlaps a running turn. For overlapping captures
                // onRecordingStarted is skipped.
                overlapCapture = overlap
                if (!overlap) {
                    guideRepository.onRecordingStarted()
                }
            } finally {
                handsFreeStartGate.exit()
            }
        }
    }

    /**
     * GPS approach alert: once the latch lets the fix through, shows the approach message and
     * hands the prompt to [fireGpsEngage].
     */
    private fun fireApproachIfNear(stop: PlaceEntity, userLat: Double, userLon: Double, targetLat: Double, targetLon: Double, triggerRadiusM: Double) {
        val distance = Geo.distanceMeters(userLat, userLon, targetLat, targetLon)
        // Truncates toward zero, so 149.9 m is reported and formatted as 149.
        val distM = distance.toInt()
        val key = gpsAlertKey(stop)
        // The alert key from the stop lets the latch track each place separately.
        val latchDecision = gpsAlertLatch.onFix(
            key = key,
            distanceM = distance,
            triggerRadiusM = triggerRadiusM,
            nowMs = System.currentTimeMillis()
        )
        if (latchDecision == GpsAlertLatch.Decision.Suppress) {
            log.ui("gps_alert_suppressed_same_address", "key=$key name=${stop.name}")
            return
        }
        // Decisions other than Fire and Suppress end here without a log line.
        if (latchDecision != GpsAlertLatch.Decision.Fire) {
            return
        }
        val travelSecs = estimateTravelSeconds(distM)
        val distanceLabel = com.lanvotia.anyaudioguide.data.engage.EngageDistanceFormat.formatPreferMinutes(distM, travelSecs)
        _message.value = context.getString(R.string.msg_approaching_place, stop.name, distM)
        fireGpsEngage(
            kind = "approach",
            name = stop.name,
            distanceLabel = distanceLabel,
            distanceM = distM,
            triggerRadiusM = triggerRadiusM,
            latchDecision = latchDecision.name,
            placeId = stop.id.takeIf { it in 1L..999_999_999L }
        )
        log.ui("approach_alert", "id=${stop.id} name=${stop.name} distanceM=$distM radiusM=${triggerRadiusM.toInt()} latch=$latchDecision")
    }

    /** Estimates travel time (seconds) for a given distance based on the trip's transport mode. */
    private fun estimateTravelSeconds(distM: Int): Double? {
        // Uppercased so modes match regardless of case. A missing trip or mode becomes an empty
        // string and falls to the 11 m/s default.
        val mode = _activeTrip.value?.transportMode?.uppercase().orEmpty()
        val avgSpeed = when {
            "WALK" in mode -> 1.3                           // ~4.7 km/h
            "CYCL" in mode -> 4.5                           // ~16 km/h
            "PUBLIC" in mode || "TRANSIT" in mode -> 8.0    // ~29 km/h
            "PLANE" in mode || "SHIP" in mode -> null       // no estimate
            else -> 11.0                                    // ~40 km/h
        } ?: return null
        // Speeds are in metres per second; for example, 650 m walking gives 650 / 1.3 = 500 s.
        // Plane and ship return null above.
        return distM / avgSpeed
    }

    /**
     * GPS proximity engage ([kind] approach | poi).
     * @param placeId is a **PlaceEntity** id, or null.
     */
    private fun fireGpsEngage(
        kind: String,
        name: String,
        distanceLabel: String,
        distanceM: Int,
        triggerRadiusM: Double,
        latchDecision: String,
        placeId: Long?
    ) {
        // Any kind other than "poi" gets the approach prompt.
        val prompt = when (kind) {
            "poi" -> com.lanvotia.anyaudioguide.data.engage.TourEngagePrompts.poi(context, name, distanceLabel)
            else -> com.lanvotia.anyaudioguide.data.engage.TourEngagePrompts.approach(context, name, distanceLabel)
        }
        val logDetail = "kind=$kind name=$name distance=$distanceLabel distanceM=$distanceM radiusM=${triggerRadiusM.toInt()} latch=$latchDecision"
        // The prompt is spoken only in an active hands-free tour chat with no hold reason. In
        // every other case it goes to a notification instead.
        if (_handsFreeEnabled.value && _tourChatSessionActive.value) {
            val holdReason = GpsEngagePolicy.holdReason(
                isGuideTurnInFlight = isGuideTurnInFlight(),
                queueNonEmpty = !turnQueue.isEmpty,
                isListening = voiceSession.isRecording()
            )
            if (holdReason == null) {
                // The alert sound plays before the prompt is submitted as a turn.
                gpsAlertPlayer.play()
                submitEngageText(prompt)
                log.ui("gps_engage_hf_auto", "$logDetail delivery=speak")
            } else {
                if (kind == "poi") {
                    guideNotifier.showPoiNearAlert(name, distanceLabel, placeId)
                } else {
                    guideNotifier.showApproachAlert(name, distanceLabel, placeId)
                }
                log.ui("gps_engage_hf_auto", "$logDetail delivery=shade reason=$holdReason")
            }
        } else {
            if (kind == "poi") {
                guideNotifier.showPoiNearAlert(name, distanceLabel, placeId)
            } else {
                guideNotifier.showApproachAlert(name, distanceLabel, placeId)
            }
        }
    }

    private fun claimMicForCurrentMode() {
        viewModelScope.launch {
            // Hands-free reads the saved silence duration at each claim, so a changed setting
            // applies from the next claim. Tap-to-speak uses its config unchanged.
            val config = if (_handsFreeEnabled.value) {
                val live = VoiceSessionConfig.activeTripHandsFree
                live.copy(silenceDurationMs = appSettings.getHandsFreeSilenceMs())

            } else {
                VoiceSessionConfig.activeTripTapToSpeak
            }
            voiceSession.claim(owner = "guide", config = config)
        }
    }

}
