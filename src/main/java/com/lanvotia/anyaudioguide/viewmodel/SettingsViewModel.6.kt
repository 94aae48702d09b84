package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.PatchMeRequest
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val appContext: Context,
    private val appSettings: AppSettingsRepository,
    private val profileRepository: ProfileRepository,
    private val tripRepository: TripRepository,
    private val clientConfig: ClientConfigRepository,
) : ViewModel() {

    lateinit var uiState: StateFlow<SettingsUiState>
        private set

    private val _tourSharing = MutableStateFlow<TourSharingUi?>(null)

    data class TourSharingUi(
        val tripId: Long,
        val title: String,
        val isShared: Boolean,
        val showInviteOnMap: Boolean,
    )

    /** Current trip’s stop-advance pref for Settings. */
    data class TourStopBarUi(
        val tripId: Long,
        val title: String,
        val showStopAdvanceBar: Boolean,
    )

    private val _tourStopBar = MutableStateFlow<TourStopBarUi?>(null)

    private val _preferredNavPackage = MutableStateFlow<String?>(null)

    /** True after the first [refreshTourSharing] load (trip + nav package). */
    private val _initialReady = MutableStateFlow(false)

    /**
     * Starts true and becomes the inverse of _initialReady, so it turns false once the first
     * refreshTourSharing pass finishes and then stays false.
     */
    val isInitialLoading: StateFlow<Boolean> =
        MutableStateFlow(true).also { flow ->
            viewModelScope.launch {
                _initialReady.collect { flow.value = !it }
            }
        }

    private val _analyticsOptIn = MutableStateFlow(true)
    private val _guideMayUseName = MutableStateFlow(false)
    private val _profilePrefsBusy = MutableStateFlow(false)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun setAnalyticsOptIn(enabled: Boolean) {
        // While a profile patch is in flight, further toggles are ignored rather than queued.
        if (_profilePrefsBusy.value) return
        val previous = _analyticsOptIn.value
        _analyticsOptIn.value = enabled
        // Applied before the server call so analytics follows the switch at once. On failure, both
        // the flag and this setting go back to the previous value.
        clientConfig.applyAnalyticsOptIn(enabled, "settings_optimistic")
        viewModelScope.launch {
            _profilePrefsBusy.value = true
            val result =
                runCatching {
                    profileRepository.patchMe(PatchMeRequest(analyticsOptIn = enabled))
                }
            result
                .onSuccess { clientConfig.applyAnalyticsOptIn(enabled, "settings") }
                .onFailure {
                    _analyticsOptIn.value = previous
                    clientConfig.applyAnalyticsOptIn(previous, "settings_revert")
                    _message.value =
                        (it as? ApiException)?.message
                            ?: it.message
                            ?: appContext.getString(R.string.msg_could_not_save)
                }
            // Cleared on success and failure alike, because runCatching captures the patch error.
            _profilePrefsBusy.value = false
        }
    }

    /**
     * Uses the same optimistic update and revert as analytics, but has no client-side setting to
     * undo.
     */
    fun setGuideMayUseName(enabled: Boolean) {
        if (_profilePrefsBusy.value) return
        val previous = _guideMayUseName.value
        _guideMayUseName.value = enabled
        viewModelScope.launch {
            _profilePrefsBusy.value = true
            val result =
                runCatching {
                    profileRepository.patchMe(PatchMeRequest(guideMayUseName = enabled))
                }
            result.onFailure {
                _guideMayUseName.value = previous
                _message.value =
                    (it as? ApiException)?.message
                        ?: it.message
                        ?: appContext.getString(R.string.msg_could_not_save)
            }
            _profilePrefsBusy.value = false
        }
    }

    /**
     * Holds the trip id whose nav package was last read. 0 means no trip, matching tid below, so
     * with no active trip the package is never read.
     */
    private var navPackageLoadedForTrip: Long = 0L

    fun refreshTourSharing() {
        viewModelScope.launch {
            val t = tripRepository.getActiveTrip()
            _tourSharing.value =
                t?.let {
                    TourSharingUi(
                        tripId = it.id,
                        title = it.title,
                        isShared = it.isShared,
                        showInviteOnMap = it.membershipRole.equals("owner", ignoreCase = true),
                    )
                }
            _tourStopBar.value =
                t?.let {
                    TourStopBarUi(
                        tripId = it.id,
                        title = it.title,
                        showStopAdvanceBar = it.showStopAdvanceBar,
                    )
                }
            val tid = t?.id ?: 0L
            // The nav package is reread only when the active trip changes. For example, going from
            // 0 to 42 reads trip 42, while a repeat refresh on 42 keeps the current value.
            if (tid != navPackageLoadedForTrip) {
                _preferredNavPackage.value =
                    if (tid > 0) appSettings.getPreferredNavPackage(tid) else null
                navPackageLoadedForTrip = tid
            }
            _initialReady.value = true
        }
    }

}
