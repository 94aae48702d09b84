package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val appSettings: AppSettingsRepository,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
    private val tripMessageSync: TripMessageSync,
    private val tourPlaybackSync: TourPlaybackSync,
    private val guideSoundCycle: GuideSoundCycle,
    private val log: AppLogger,
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)

    private val _chatWindowLimit = MutableStateFlow(0)

    private val _message = MutableStateFlow("")

    private val _tourChatSessionActive = MutableStateFlow(false)
    /**
     * One-slot buffer lets tryEmit hand over a permission request without suspending, even if the
     * collector is still busy with the previous one.
     */
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _handsFreeEnabled = MutableStateFlow(false)
    private val _handsFreeForceLive = MutableStateFlow(false)
    private val _handsFreeMicUnavailable = MutableStateFlow(false)
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)

    private var deferHandsFreeUntilReplyTripId: Long? = null

    private var loadingOlderChat = false

    fun loadOlderChatMessages() {
        // Only one page load runs at a time; taps during a load are dropped rather than queued.
        if (loadingOlderChat) return
        val tid = _activeTrip.value?.id ?: return
        loadingOlderChat = true
        viewModelScope.launch {
            try {
                val pageSize = appSettings.getChatInitialMessageLimit()
                val previousWindow = _chatWindowLimit.value
                // The window grows before any fetch, e.g. 20 shown with a page of 20 becomes 40,
                // even if the server pull below fails.
                _chatWindowLimit.value = previousWindow + pageSize
                val windowAfter = previousWindow + pageSize
                val visible = tripRepository.getRecentTurns(tid, windowAfter)
                val oldestRemoteId = visible.mapNotNull { it.serverMessageId }.minOrNull()
                // Counts all local turns up to a 10000 cap to learn whether the old window already
                // showed everything.
                val localCount = tripRepository.getRecentTurns(tid, 10000).size
                // Every local turn is already shown, so older ones have to come from the server.
                if (oldestRemoteId != null && localCount <= previousWindow) {
                    tripMessageSync.pullBefore(
                        tripId = tid,
                        beforeServerMessageId = oldestRemoteId,
                        limit = pageSize,
                    )
                }
            } finally {
                // Reset in finally so a failed load doesn't block every later one.
                loadingOlderChat = false
            }
        }
    }

    fun setGuideStyle(style: GuideStylePrefs) {
        viewModelScope.launch { appSettings.setGuideStyle(style) }
    }

    fun setPlaybackSpeed(speed: Float) {
        // Speed changes are ignored while the host has controls locked.
        if (tourPlaybackSync.hostControlsLocked.value) return
        viewModelScope.launch { appSettings.setPlaybackSpeed(speed) }
    }

    fun setGpsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettings.setGpsEnabled(enabled)
            // Tracking runs only with GPS on, a trip active and a chat session open.
            syncLocationTracking(enabled && _activeTrip.value != null && _tourChatSessionActive.value)
        }
    }

    fun setGuideVolume(volume: Float) {
        viewModelScope.launch { appSettings.setGuideVolume(volume) }
    }

    fun setCueVolume(volume: Float) {
        viewModelScope.launch { appSettings.setCueVolume(volume) }
    }

    fun setHandsFreeEnabled(enabled: Boolean) {
        // Without mic permission, enabling asks for it and leaves hands-free state unchanged.
        if (enabled && !hasMicPermission()) {
            _headsetPermissionNeeded.tryEmit(Unit)
            _message.value = context.getString(R.string.guide_mic_required_hands_free)
            log.ui("hands_free_blocked", "no_mic_permission")
            return
        }
        _handsFreeEnabled.value = enabled
        if (enabled) {
            deferHandsFreeUntilReplyTripId = null
            if (isGuideTurnInFlight()) {
                // A guide turn already running is forced live so hands-free applies to it.
                _handsFreeForceLive.value = true
            }
            _handsFreeMicUnavailable.value = false
            handsFreeMediaCoordinator.onHandsFreeEnabled("hands_free_guide")
            if (_tourChatSessionActive.value) {
                claimMicForCurrentMode()
                maybeStartHandsFreeRecording()
            }
        } else {
            _handsFreeForceLive.value = false
            handsFreeMediaCoordinator.onHandsFreeDisabled("hands_free_guide")
            cancelActiveRecording("hands_free_disabled")
            // Both keep-alive tags are released, since either may be held.
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
            if (_tourChatSessionActive.value) {
                claimMicForCurrentMode()
            }
        }
        log.ui("hands_free_enabled", "enabled=$enabled")
    }

    internal fun stopHandsFreeMicUnavailable() {
        // Set before disabling because the disable path leaves this flag as is; only enabling
        // clears it.
        _handsFreeMicUnavailable.value = true
        setHandsFreeEnabled(false)
        showMessage(context.getString(R.string.msg_hands_free_stopped_mic))
    }

    fun cycleGuideSoundMode() {
        applySoundMode(guideSoundCycle.step(_guideSoundMode.value), persist = true, stopTts = true)
    }

    fun setAudioMuted(muted: Boolean) {
        applySoundMode(
            if (muted) GuideSoundMode.Cues else GuideSoundMode.Full,
            persist = true,
            stopTts = true,
        )
    }
}
