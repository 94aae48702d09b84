package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.data.repository.SavedToursRail
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class GuideViewModel(
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val log: AppLogger,
) : ViewModel() {
    private val _activeTrip = MutableStateFlow<com.lanvotia.anyaudioguide.data.local.entity.TripEntity?>(null)
    private val _savedTrips = MutableStateFlow<List<com.lanvotia.anyaudioguide.data.local.entity.TripEntity>>(emptyList())
    private val _savedToursTotal = MutableStateFlow(0)
    private val _savedToursExpanded = MutableStateFlow(false)
    private val _savedToursLoadAllState = MutableStateFlow(SavedToursLoadAllState.Resting)
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _dashboardCurrentStopName = MutableStateFlow<String?>(null)
    private var cachedPois: List<PlaceEntity> = emptyList()
    private var cachedAddresses: List<TripAddressEntity> = emptyList()

    private fun applyLocalTripSnapshot() {
        viewModelScope.launch {
            refreshTripInternal(forceRefresh = false)
        }
    }

    /**
     * Requests one full saved-tours membership pass from the server, then
     * reruns the trip refresh. No-op when already expanded or fetching.
     */
    fun loadAllSavedTours() {
        if (_savedToursExpanded.value || _savedToursLoadAllState.value == SavedToursLoadAllState.Fetching) {
            return
        }
        viewModelScope.launch {
            _savedToursLoadAllState.value = SavedToursLoadAllState.Fetching
            val pull = try {
                tripSync.pullMissingFromServer(limit = Int.MAX_VALUE, perCallConcurrency = 8)
            } catch (t: Throwable) {
                log.warn(
                    AppLogger.Area.UI,
                    "saved_tours_load_all_failed",
                    t.message ?: "error",
                )
                null
            }
            // A thrown error and a not-ok result both end in Failed; the guard only blocks
            // Fetching, so a later call can retry.
            if (pull == null || !pull.ok) {
                _savedToursLoadAllState.value = SavedToursLoadAllState.Failed
                return@launch
            }
            rememberSavedToursTotal(pull.total, pull.activeTripId)
            // Set before the refresh below so listedSavedTrips drops the 8-row limit.
            _savedToursExpanded.value = true
            _savedToursLoadAllState.value = SavedToursLoadAllState.Resting
            refreshTripInternal(forceRefresh = false, reloadStops = false)
        }
    }

    /**
     * Derives the saved-tours total from the server membership total, leaving out
     * the active trip, and never lowers the total already remembered.
     */
    private fun rememberSavedToursTotal(membershipTotal: Int, activeServerId: Long?) {
        // A trip counts as active if one is held locally or the server reports a positive id.
        val hasActive = _activeTrip.value != null || activeServerId?.let { it > 0 } == true
        // The active trip is not a saved tour: a membership total of 5 with an active trip gives
        // 4, and 0 with one gives 0, not -1.
        val savedTotal = (membershipTotal - if (hasActive) 1 else 0).coerceAtLeast(0)
        // Never lowers the remembered total, so a smaller server count cannot shrink the rail's
        // total.
        _savedToursTotal.value = maxOf(_savedToursTotal.value, savedTotal)
    }

    /** Lists the saved trips without the active one; the collapsed rail reads at most 8 rows. */
    private suspend fun listedSavedTrips(active: TripEntity?): List<TripEntity> =
        tripRepository.getAllTrips(
            limit = if (_savedToursExpanded.value) null else 8,
            excludeId = active?.id,
        )

    private fun publishSavedTrips(
        listed: List<TripEntity>,
        active: TripEntity?,
        localNonDraftCount: Int? = null,
    ) {
        val saved = listed.filter { active == null || it.id != active.id }
        // Keeps the rows already published, minus the active trip, so SavedToursRail can merge
        // them with the new listing.
        val pinned = _savedTrips.value.filter { active == null || it.id != active.id }
        _savedTrips.value = SavedToursRail.apply(pinned, saved, _savedToursExpanded.value)
        val loaded = _savedTrips.value.size
        if (_savedToursExpanded.value) {
            // When expanded, the total is exactly the listed count and may go down.
            _savedToursTotal.value = saved.size
        } else {
            val localSaved = if (localNonDraftCount != null) {
                (localNonDraftCount - if (active == null) 0 else 1).coerceAtLeast(loaded)
            } else {
                maxOf(saved.size, loaded)
            }
            _savedToursTotal.value = maxOf(_savedToursTotal.value, localSaved)
        }
    }

    private suspend fun loadActiveTripPlan(trip: com.lanvotia.anyaudioguide.data.local.entity.TripEntity?) {
        // A null trip clears stops, candidate places and addresses together.
        _stops.value = trip?.let { tripRepository.getStopPlaces(it.id).orEmpty() }.orEmpty()
        cachedPois = trip?.let { tripRepository.getCandidatePlaces(it.id).orEmpty() }.orEmpty()
        cachedAddresses = trip?.let { tripRepository.getAddresses(it.id).orEmpty() }.orEmpty()
        publishDashboardCurrentStopFromStops()
    }

    private fun publishDashboardCurrentStopFromStops() {
        // Uses the first stop whose status is "CURRENT" in any letter case; a blank name publishes
        // null.
        val name = _stops.value
            .firstOrNull { it.status.equals("CURRENT", ignoreCase = true) }
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        _dashboardCurrentStopName.value = name
    }

    /** Publishes the current stop name straight from the repository. */
    private suspend fun publishDashboardCurrentStopLite(
        trip: com.lanvotia.anyaudioguide.data.local.entity.TripEntity?,
    ) {
        _dashboardCurrentStopName.value = trip?.let { tripRepository.getCurrentStopName(it.id) }
    }

    private companion object
}
