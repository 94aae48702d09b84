package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.OneTimePromptReset
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel internal constructor(
    private val appContext: Context,
    private val appSettings: AppSettingsRepository,
    private val tripRepository: TripRepository,
    private val tourLocationShare: TourLocationShare,
    private val appUpdateCoordinator: AppUpdateCoordinator,
    private val oneTimePromptReset: OneTimePromptReset,
    private val log: AppLogger,
) : ViewModel() {

    private val _tourStopBar = MutableStateFlow<TourStopBarUi?>(null)
    private val _preferredNavPackage = MutableStateFlow<String?>(null)
    private val _canAccessDebugSettings = MutableStateFlow(false)

    private val _voicePreviewBusy = MutableStateFlow(false)
    val voicePreviewBusy: StateFlow<Boolean> = _voicePreviewBusy

    private val _voiceSelectionBusy = MutableStateFlow(false)
    val voiceSelectionBusy: StateFlow<Boolean> = _voiceSelectionBusy

    /**
     * Holds one message at a time; a newer one replaces it until clearMessage sets it to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _updateCheckBusy = MutableStateFlow(false)
    val updateCheckBusy: StateFlow<Boolean> = _updateCheckBusy

    /** Persisted per-trip Google Maps / Waze default (`com.google.android.apps.maps` / `com.waze`). */
    fun setPreferredNavPackage(pkg: String?) {
        viewModelScope.launch {
            // Prefers the trip shown in the tour stop bar and falls back to the active trip; with
            // neither, nothing is stored and the current value is kept.
            val tripId =
                _tourStopBar.value?.tripId
                    ?: tripRepository.getActiveTrip()?.id
                    ?: return@launch
            // Only these two packages are persisted; any other value, including null, clears the
            // trip's preference.
            val toStore =
                when (pkg) {
                    "com.google.android.apps.maps", "com.waze" -> pkg
                    else -> null
                }
            appSettings.setPreferredNavPackage(tripId, toStore)
            _preferredNavPackage.value = toStore
        }
    }

    fun setShareMyTourLocation(enabled: Boolean) {
        tourLocationShare.setSharing(enabled)
        // setSharing can leave sharing off, so the flow is read back afterwards; a request to
        // enable that did not take effect shows the location-required message.
        if (enabled && !tourLocationShare.sharingEnabled.value) {
            _message.value = appContext.getString(R.string.msg_location_required_share)
        }
    }

    fun clearLocalChatCache() {
        // Debug-only action; it does nothing unless debug access is allowed.
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            runCatching { tripRepository.clearAllConversationTurns() }
                .onSuccess {
                    _message.value = appContext.getString(R.string.settings_debug_clear_chat_cache_done)
                    log.ui("debug_clear_chat_cache", "ok")
                }
                .onFailure {
                    // The exception message may be null, which clears any shown message; the log
                    // falls back to "error".
                    _message.value = it.message
                    log.warn(AppLogger.Area.UI, "debug_clear_chat_cache_fail", it.message ?: "error")
                }
        }
    }

    fun resetOneTimePrompts() {
        // Debug-only, like clearLocalChatCache.
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            runCatching { oneTimePromptReset.resetAll() }
                .onSuccess {
                    _message.value = appContext.getString(R.string.settings_debug_reset_prompts_done)
                    log.ui("debug_reset_prompts", "ok")
                }
                .onFailure {
                    _message.value = it.message
                    log.warn(AppLogger.Area.UI, "debug_reset_prompts_fail", it.message ?: "error")
                }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            _updateCheckBusy.value = true
            // finally clears the busy flag even when the check throws or the scope is cancelled.
            try {
                appUpdateCoordinator.checkForUpdate(true)
            } finally {
                _updateCheckBusy.value = false
            }
        }
    }

    fun onAppUpdatePrimary() {
        viewModelScope.launch {
            appUpdateCoordinator.onPrimaryAction()
        }
    }

    fun showValidationMessage(text: String) {
        _message.value = text
    }
}
