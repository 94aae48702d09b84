package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.ItineraryPinDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.map.MapDayDefault
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TourMapViewModel(
    application: Application,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val appSettings: AppSettingsRepository,
) : AndroidViewModel(application) {

    private var addressesObserveJob: Job? = null
    private var dayRouteJob: Job? = null
    private var stopsObserveJob: Job? = null

    /** Ids of the stops last seen by the stop observer, used to skip unchanged emissions. */
    private var lastStopSignature: List<Long>? = null

    private var tripId: Long = -1L

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _pins = MutableStateFlow<List<ItineraryPinDto>>(emptyList())

    private val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _selectedDay = MutableStateFlow(0)
    val selectedDay: StateFlow<Int> = _selectedDay.asStateFlow()
    private val _showStops = MutableStateFlow(true)
    private val _locationSharePromptOpen = MutableStateFlow(false)

    /** True once [load] has finished its first read of the trip's stops. */
    private val _initialReady = MutableStateFlow(false)

    private val _tripTitle = MutableStateFlow("")

    private val _tripStartDate = MutableStateFlow<String?>(null)

    /** Trip id for which the initial default day has been computed. */
    private var dayDefaultAppliedForTrip: Long = 0L

    fun load(tripId: Long) {
        this.tripId = tripId
        _initialReady.value = false
        // Force the default-day computation for the (possibly new) trip.
        if (dayDefaultAppliedForTrip != tripId) dayDefaultAppliedForTrip = -1L
        // Cancel the previous trip's observers so emissions from an earlier trip cannot overwrite
        // state for this one.
        stopsObserveJob?.cancel()
        addressesObserveJob?.cancel()
        // Resetting the signature makes the first emission of the new observer always recompute
        // travel modes, route and links.
        lastStopSignature = null
        addressesObserveJob = viewModelScope.launch {
            tripRepository.observeAddresses(tripId).collect { addrs ->
                val first = addrs.firstOrNull()
                _startAddr.value = first?.street
                _endAddr.value = addrs.lastOrNull()?.street
            }
        }
        stopsObserveJob =
            viewModelScope.launch {
                val trip = tripRepository.getTrip(tripId)
                _tripTitle.value = trip?.title ?: ""
                _tripStartDate.value = trip?.startDate

                // Show location-share consent dialog only when trip is shared and no explicit
                // preference exists for this trip (null = never set).
                if (trip?.isShared == true && appSettings.getShareLocationPreference(tripId) == null) {
                    _locationSharePromptOpen.value = true
                }

                // Clear stale plan pins before pulling the plan.
                _pins.value = emptyList()

                // A failed pull is ignored; the local data is used as it is.
                runCatching { tripSync.pullPlanFromServer(tripId) }

                // Refresh trip metadata after pull to get updated startDate.
                val updatedTrip = tripRepository.getTrip(tripId)
                // If the re-read after the pull finds no trip, the start date read before the pull
                // is kept.
                val effectiveStartDate = updatedTrip?.startDate ?: trip?.startDate
                _tripStartDate.value = effectiveStartDate

                applyPlanTravelMode(tripId)
                loadRoute()

                _stops.value = tripRepository.getStopPlaces(tripId)
                _pois.value = tripRepository.getCandidatePlaces(tripId)

                // Apply day-of-trip default once per tripId.
                if (dayDefaultAppliedForTrip != tripId) {
                    // The highest itinerary day among the stops, never below 1; no stops also
                    // gives 1. Example: stop days 0, 2, 3 give 3.
                    val maxDay = _stops.value
                        .maxOfOrNull { itineraryDay(it) }
                        ?.coerceAtLeast(1) ?: 1
                    _selectedDay.value = MapDayDefault.selectedDay(
                        LocalDate.now(),
                        trip?.startDate,
                        trip?.endDate,
                        maxDay,
                    )
                    // Recorded so a later load of the same trip keeps the current day instead of
                    // resetting it.
                    dayDefaultAppliedForTrip = tripId
                    // Recompute travel modes now that we know which day is selected.
                    applyPlanTravelMode(tripId)
                    loadRoute()
                }
                rebuildLinks()
                // Set only after stops, route and links are built, so readiness means a complete
                // first state.
                _initialReady.value = true

                // This collect suspends for the life of the job, which lasts until the next load
                // cancels it.
                tripRepository.observeStopPlaces(tripId).collect { newStops ->
                    _stops.value = newStops
                    val newSig = newStops.map { it.id }
                    // Only stop ids and their order are compared; other field changes update the
                    // stops without recomputing route or links.
                    if (newSig != lastStopSignature) {
                        lastStopSignature = newSig
                        applyPlanTravelMode(tripId)
                        loadRoute()
                        rebuildLinks()
                    }
                }
            }
    }

    fun setSelectedDay(day: Int) {
        // Switching to day 0 from another day clears the selection first.
        if (day == 0 && _selectedDay.value != 0) clearSelection()
        _selectedDay.value = day
        // Cancelling the earlier request stops a slower route load from overwriting the route for
        // the newer day.
        dayRouteJob?.cancel()
        dayRouteJob =
            viewModelScope.launch {
                applyPlanTravelMode(tripId)
                loadRoute()
            }
    }

    fun setShowStops(v: Boolean) {
        _showStops.value = v
    }
}
