package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val appContext: Context,
    private val appSettings: AppSettingsRepository,
    private val graphicsRepository: GraphicsRepository,
    private val destinationsRepository: DestinationsRepository,
    private val onDeviceDebugLog: OnDeviceDebugLog,
    private val log: AppLogger,
) : ViewModel() {

    private val _accountBusy = MutableStateFlow(false)
    private val _persistLogBytes = MutableStateFlow(onDeviceDebugLog.totalBytes())
    private val _canAccessDebugSettings = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun setPersistOnDeviceLogs(enabled: Boolean) {
        // Ignored unless debug settings are accessible; the flag starts false.
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            // The log is switched at once, before the setting is stored.
            onDeviceDebugLog.setEnabledImmediate(enabled)
            appSettings.setPersistOnDeviceLogs(enabled)
            log.ui("debug_persist_log", "enabled=$enabled")
            // The size is read back after the toggle rather than assumed.
            _persistLogBytes.value = onDeviceDebugLog.totalBytes()
        }
    }

    fun clearOnDeviceLogs() {
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            runCatching { onDeviceDebugLog.clear() }
                .onSuccess {
                    // Set to zero directly after a successful clear instead of being re-read.
                    _persistLogBytes.value = 0L
                    _message.value = appContext.getString(R.string.settings_debug_persist_log_cleared)
                    log.ui("debug_persist_log_clear", "ok")
                }
                .onFailure { e ->
                    _message.value = e.message
                    log.warn(AppLogger.Area.UI, "debug_persist_log_clear_fail", e.message ?: "error")
                }
        }
    }

    /** Debug: detach all tour graphics. */
    fun resetTourGraphics() {
        // Shares the busy flag with clearBrowseDestinations, so only one of these debug actions
        // runs at a time.
        if (_accountBusy.value || !_canAccessDebugSettings.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                val n = graphicsRepository.detachAllTourGraphics()
                _message.value = appContext.getString(R.string.msg_tour_graphics_detached, n)
                log.ui("debug_reset_tour_graphics", "tours=$n")
            } catch (e: Exception) {
                // Falls back to a generic text when the exception has no message.
                _message.value = e.message ?: appContext.getString(R.string.msg_tour_graphic_refresh_failed)
            } finally {
                // Cleared even when detaching throws or the coroutine is cancelled.
                _accountBusy.value = false
            }
        }
    }

    /**
     * Debug: clear the browse destinations on the server.
     */
    fun clearBrowseDestinations() {
        if (_accountBusy.value || !_canAccessDebugSettings.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                val n = destinationsRepository.clearServerBrowse()
                // A null count means the server clear failed; any number, including zero, counts
                // as cleared.
                _message.value = if (n == null) {
                    appContext.getString(R.string.settings_debug_browse_failed)
                } else {
                    appContext.getString(R.string.settings_debug_browse_cleared)
                }
                log.ui("debug_clear_browse", "cleared=${n ?: "fail"}")
            } finally {
                _accountBusy.value = false
            }
        }
    }

}
