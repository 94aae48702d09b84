package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.map.MapCacheFreshness
import com.lanvotia.anyaudioguide.map.MapCacheInventory
import com.lanvotia.anyaudioguide.map.MapCacheSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    application: Application,
    private val authRepository: AuthRepository,
    private val accountRepository: AccountRepository,
    private val mapCacheInventoryService: MapCacheInventory,
) : ViewModel() {

    private val appContext: Context = application
    private val _mapCacheInventory = MutableStateFlow<MapCacheSnapshot?>(null)
    private val _mapCacheBusy = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)

    fun signOut() {
        viewModelScope.launch {
            // If clearing the token throws, logout and the message are skipped.
            accountRepository.clearReauthToken()
            authRepository.logout()
            _message.value = appContext.getString(R.string.msg_signed_out)
        }
    }

    // ──────────────── Map cache ────────────────

    /** Re-reads the map cache inventory; a failed load leaves no snapshot. */
    fun refreshMapCacheInventory() {
        viewModelScope.launch {
            _mapCacheInventory.value = runCatching {
                mapCacheInventoryService.load()
            }.getOrNull()
        }
    }

    /** Clears the map cache of all trips and reports the removed files and bytes. */
    fun clearAllMapCache() {
        // Only one clear runs at a time, and a call made while busy is dropped without a message.
        if (_mapCacheBusy.value) return
        viewModelScope.launch {
            _mapCacheBusy.value = true
            try {
                val (files, bytes) = mapCacheInventoryService.clearAll()
                _message.value = appContext.getString(
                    R.string.settings_map_cache_cleared,
                    files,
                    formatByteSize(bytes),
                )
                // The refresh runs in its own coroutine, so the busy flag drops before the new
                // snapshot arrives.
                refreshMapCacheInventory()
            } finally {
                // The busy flag is reset even when clearAll throws, so later clears are not
                // blocked.
                _mapCacheBusy.value = false
            }
        }
    }

    /** Clears the map cache of one trip only. */
    fun clearMapCacheForTrip(tripId: Long) {
        // Trip ids of zero or below are ignored.
        if (_mapCacheBusy.value || tripId <= 0L) return
        viewModelScope.launch {
            _mapCacheBusy.value = true
            try {
                val bytes = mapCacheInventoryService.clearTrip(tripId)
                _message.value = appContext.getString(
                    R.string.settings_map_cache_trip_cleared,
                    formatByteSize(bytes),
                )
                refreshMapCacheInventory()
            } finally {
                _mapCacheBusy.value = false
            }
        }
    }

    /** Localized label for a cached-map row. */
    fun mapCacheFreshnessLabel(freshness: MapCacheFreshness): String = when (freshness) {
        MapCacheFreshness.CURRENT ->
            appContext.getString(R.string.settings_map_cache_fresh)
        MapCacheFreshness.STALE ->
            appContext.getString(R.string.settings_map_cache_stale)
        MapCacheFreshness.PLAN_CHANGED ->
            appContext.getString(R.string.settings_map_cache_plan_changed)
    }

    /**
     * Units step by 1024 with one decimal, so 1023 gives "1023 B", 1536 gives "1.5 KB" and
     * 5,242,880 gives "5.0 MB". The format uses the default locale, so the decimal mark may be a
     * comma.
     */
    private fun formatByteSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }

    /** Sharing state of one trip. */
    data class TourSharingUi(
        val tripId: Long,
        val title: String,
        val isShared: Boolean,
        val isOwner: Boolean,
    )

    /** Stop bar state of one trip. */
    data class TourStopBarUi(
        val tripId: Long,
        val title: String,
        val show: Boolean,
    )
}
