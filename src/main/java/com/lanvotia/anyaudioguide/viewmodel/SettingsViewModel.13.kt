package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/*
 * Setters that push preference changes (hands-free, audio devices, mic sensitivity,
 * debug thresholds, GPS and approach alerts) from the view model into the settings
 * repository, each run in the view model's scope.
 */
class SettingsViewModel(
    val appSettings: AppSettingsRepository
) : ViewModel() {

    /**
     * Starts false, so setSpeechAboveAmbient and setSpeechAboveFloor do nothing until this becomes
     * true.
     */
    private val _canAccessDebugSettings = MutableStateFlow<Boolean>(false)

    // ── Hands-Free pauses external media ───────────────────────────────────────
    fun setHandsFreePausesExternalMedia(enabled: Boolean) {
        // Returns before the write finishes; viewModelScope cancels the write if the view model is
        // cleared first.
        viewModelScope.launch { appSettings.setHandsFreePausesExternalMedia(enabled) }
    }

    // ── Hands-Free wake phrase ──────────────────────────────────────────────
    fun setHandsFreeWakePhrase(enabled: Boolean) {
        viewModelScope.launch { appSettings.setHandsFreeWakePhrase(enabled) }
    }

    fun setSpotifyLinked(linked: Boolean) {
        // Unlike the other setters, this write goes through setSpotifyLinkedCoroutine, which gets
        // this whole view model rather than only the repository.
        viewModelScope.launch { setSpotifyLinkedCoroutine(linked, this@SettingsViewModel) }
    }

    fun setPreferredAudioInput(key: String) {
        viewModelScope.launch { appSettings.setPreferredAudioInput(key) }
    }

    fun setPreferredAudioOutput(key: String) {
        viewModelScope.launch { appSettings.setPreferredAudioOutput(key) }
    }

    fun setMicVadSensitivity(level: MicVadSensitivity) {
        viewModelScope.launch { appSettings.setMicVadSensitivity(level) }
    }

    fun setSpeechAboveAmbient(value: Int) {
        // The check runs on the caller's thread before launching, so access is judged at call
        // time, not when the write runs.
        if (!_canAccessDebugSettings.value) return  // no-op without debug-settings access
        viewModelScope.launch { appSettings.setSpeechAboveAmbient(value) }
    }

    fun setSpeechAboveFloor(value: Int) {
        if (!_canAccessDebugSettings.value) return  // no-op without debug-settings access
        viewModelScope.launch { appSettings.setSpeechAboveFloor(value) }
    }

    fun setGpsEnabled(enabled: Boolean) { viewModelScope.launch { appSettings.setGpsEnabled(enabled) } }
    fun setApproachAlertsEnabled(enabled: Boolean) { viewModelScope.launch { appSettings.setApproachAlertsEnabled(enabled) } }
}
