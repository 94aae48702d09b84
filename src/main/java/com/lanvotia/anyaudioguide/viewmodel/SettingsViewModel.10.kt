package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import kotlinx.coroutines.launch

// Setters that push playback speed, guide volume, cue volume and UI scale to the settings
// repository.
class SettingsViewModel(
    internal val appSettings: AppSettingsRepository,
    private val tourPlaybackSync: TourPlaybackSync,
) : ViewModel() {

    fun setPlaybackSpeed(speed: Float) {
        // Playback speed changes are ignored while host controls are locked.
        if (tourPlaybackSync.hostControlsLocked.value) return
        // The lock is read only once, before launching, so a lock taken while this write is
        // pending does not stop it.
        viewModelScope.launch { appSettings.setPlaybackSpeed(speed) }
    }

    fun setGuideVolume(volume: Float) {
        // Volumes and scale reach the repository unchecked; no range limit or host lock applies
        // here.
        viewModelScope.launch { appSettings.setGuideVolume(volume) }
    }

    fun setCueVolume(volume: Float) {
        viewModelScope.launch { appSettings.setCueVolume(volume) }
    }

    fun setUiScale(scale: Float) {
        viewModelScope.launch { appSettings.setUiScale(scale) }
    }

}
