package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Both state flows are passed in, so updates here reach whoever else holds them.
 */
class SettingsViewModel(
    private val appSettings: AppSettingsRepository,
    private val tourReminderScheduler: TourReminderScheduler,
    private val onDeviceDebugLog: OnDeviceDebugLog,
    private val log: AppLogger,
    private val _persistLogBytes: MutableStateFlow<Long>,
    private val _canAccessDebugSettings: MutableStateFlow<Boolean>,
) : ViewModel() {

    fun setApproachingStopAlertsEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setApproachingStopAlertsEnabled(enabled) }
    }

    fun setNearbyPoiAlertsEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setNearbyPoiAlertsEnabled(enabled) }
    }

    fun setGuideReadyNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setGuideReadyNotificationsEnabled(enabled) }
    }

    fun setShowMyLocationOnMap(enabled: Boolean) {
        viewModelScope.launch { appSettings.setShowMyLocationOnMap(enabled) }
    }

    fun setApproachStopLeadMinutes(minutes: Int) {
        viewModelScope.launch { appSettings.setApproachStopLeadMinutes(minutes) }
    }

    fun setPoiLeadMinutes(minutes: Int) {
        viewModelScope.launch { appSettings.setPoiLeadMinutes(minutes) }
    }

    fun setMorningReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettings.setMorningReminderEnabled(enabled)
            // Sync runs only after the write finishes in the same coroutine, so the scheduler sees
            // the stored value. Swapping the two calls would schedule from the old setting.
            tourReminderScheduler.syncFromSettings()
        }
    }

    fun setEveningReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettings.setEveningReminderEnabled(enabled)
            tourReminderScheduler.syncFromSettings()
        }
    }

    fun setShowDeleteAudioButton(show: Boolean) {
        // Access is checked once, when called, not when the coroutine runs. Calls without access
        // are dropped with no write and no log.
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            appSettings.setShowDeleteAudioButton(show)
            log.ui("debug_show_delete_audio", "show=$show")
        }
    }

    fun refreshPersistLogBytes() {
        if (!_canAccessDebugSettings.value) return
        // The byte count is read on the caller's thread, not inside a coroutine.
        _persistLogBytes.value = onDeviceDebugLog.totalBytes()
    }
}
