package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Guide screen view model: coordinates voice capture, location tracking and the guide pipeline,
 * and releases audio and location resources when cleared.
 */
class GuideViewModel(
    internal val guideRepository: GuideRepository,
    internal val voiceSession: VoiceSessionController,
    private val locationTracker: LocationTracker,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    internal val log: AppLogger,
    private val spotifyAuthPrompt: SpotifyAuthPrompt,
) : ViewModel() {

    private var overlapCapture: Boolean = false
    private var pendingCannedIntroPath: String? = null

    /**
     * Eagerly starts collecting as soon as the view model is created and holds an empty list until
     * the repository first emits.
     */
    val stops: StateFlow<List<PlaceEntity>> = guideRepository.recentStops.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )

    private val _cannedIntroBusy = MutableStateFlow(false)
    val cannedIntroBusy: StateFlow<Boolean> = _cannedIntroBusy.asStateFlow()

    /**
     * Kept as a single instance so onCleared can remove the same presenter reference.
     */
    private val spotifyAuthPresenter: SpotifyAuthPrompt.Presenter = SpotifyAuthPrompt.Presenter { }

    /**
     * Pending path and busy flag are reset together so the busy state never outlives its intro.
     */
    internal fun clearCannedIntroBusy() {
        pendingCannedIntroPath = null
        _cannedIntroBusy.value = false
    }

    internal fun cancelActiveRecording(reason: String) {
        // Cleared even when nothing is recording, so a later capture never starts with a stale
        // overlap flag.
        overlapCapture = false
        // Read both before discard so the log reports the state at the moment of cancelling, not
        // what is left afterwards.
        val wasRecording = voiceSession.isRecording()
        val mode: VoiceInputMode? = voiceSession.activeMode()
        if (wasRecording) {
            voiceSession.discard("guide")
        }
        // Notify the repository only while the pipeline is in Recording, so other pipeline states
        // are left untouched.
        if (guideRepository.pipelineState.value is GuidePipelineState.Recording) {
            guideRepository.onRecordingCancelled()
        }
        // Only log when something was actually being captured.
        if (wasRecording || mode != null) {
            log.ui("recording_cancelled", "reason=$reason mode=$mode")
        }
    }

    override fun onCleared() {
        spotifyAuthPrompt.removePresenter(spotifyAuthPresenter)
        // Drop every keep-alive hold this screen may have taken.
        handsFreeKeepAlive.release("guide")
        handsFreeKeepAlive.release("guide_tap_record")
        handsFreeKeepAlive.release("guide_location")
        // Stopped only after the location keep-alive hold above is released.
        locationTracker.stop()
        voiceSession.release("guide")
        super.onCleared()
    }

    private data class ApproachTick(
        val location: DeviceLocation?,
        val stops: List<PlaceEntity>,
        val gpsOn: Boolean,
        val stopAlertsOn: Boolean,
        val poiAlertsOn: Boolean,
        val stopLeadMinutes: Int,
        val poiLeadMinutes: Int,
    )

    private companion object

    private enum class ExistingAudioDownload {
        Recovered,
        Pending,
        None,
    }

    private data class GuideSessionNotifState(
        val handsFree: Boolean,
        val tripId: Long?,
        val sessionActive: Boolean,
        val recording: Boolean,
        val gpsOn: Boolean = false,
        val sharing: Boolean = false,
        val micUnavailable: Boolean = false,
    )

    private data class HandsFreeLoopSnapshot(
        val state: GuidePipelineState,
        val isPlaying: Boolean,
        val handsFree: Boolean,
        val hasTrip: Boolean,
        val cannedIntroBusy: Boolean,
        val hasPendingImage: Boolean,
        val tripOpening: Boolean = false,
    )

    private data class TourStartIntroTrigger(
        val tripId: Long?,
        val pipelineIdle: Boolean,
        val online: Boolean,
        val sessionActive: Boolean,
    )
}
