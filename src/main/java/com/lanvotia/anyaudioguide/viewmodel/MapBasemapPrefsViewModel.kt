/*
 * Exposes three map display preferences from AppSettingsRepository as StateFlows and writes
 * changes back through the same repository. Each flow is shared in viewModelScope and stays active
 * five seconds after its last collector leaves, so a brief unsubscribe does not restart the
 * upstream.
 */
package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MapBasemapPrefsViewModel @Inject constructor(
    private val appSettings: AppSettingsRepository,
) : ViewModel() {

    /**
     * Until the repository emits, readers see true here; showGooglePlaces starts at false instead.
     */
    val brandMapStyle: StateFlow<Boolean> =
        appSettings.brandMapStyle.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            true,
        )

    val showGooglePlaces: StateFlow<Boolean> =
        appSettings.showGooglePlaces.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false,
        )

    val showMyLocationOnMap: StateFlow<Boolean> =
        appSettings.showMyLocationOnMap.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            true,
        )

    /**
     * Each setter returns at once; the write runs in viewModelScope and is cancelled if the
     * ViewModel is cleared first.
     */
    fun setBrandMapStyle(enabled: Boolean) {
        viewModelScope.launch { appSettings.setBrandMapStyle(enabled) }
    }

    fun setShowGooglePlaces(enabled: Boolean) {
        viewModelScope.launch { appSettings.setShowGooglePlaces(enabled) }
    }

    fun setShowMyLocationOnMap(enabled: Boolean) {
        viewModelScope.launch { appSettings.setShowMyLocationOnMap(enabled) }
    }
}
