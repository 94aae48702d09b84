package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.DraftStop
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import com.lanvotia.anyaudioguide.domain.model.resolveMapTravelMode
import com.lanvotia.anyaudioguide.domain.model.toDraftLeg
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TourMapViewModel(
    application: Application,
    private val tripRepository: TripRepository,
    private val tourMapApi: TourMapApi,
) : AndroidViewModel(application) {
    private var tripId = 0L

    private val _message = MutableStateFlow<String?>(null)

    private val _selectedDay = MutableStateFlow(1)
    private val _showPins = MutableStateFlow(true)
    private val _travelMode = MutableStateFlow("driving")
    private val _trafficBarOpen = MutableStateFlow(false)
    private val _modeSheetOpen = MutableStateFlow(false)
    private val _modeQuotes = MutableStateFlow<List<TourMapApi.RouteModeQuoteDto>>(emptyList())
    private val _modeQuotesLoading = MutableStateFlow(false)

    fun setShowPins(v: Boolean) { _showPins.value = v }
    fun setTravelMode(mode: String) {
        // A raw value that TransportMode does not recognise is kept as its lowercased string
        // instead of being dropped.
        _travelMode.value = TransportMode.fromRaw(mode)?.toMapTravelMode() ?: mode.lowercase()
        rebuildLinks()
    }

    // Derives the map travel mode from the stored trip plan, its legs and its stops.
    private suspend fun applyPlanTravelMode(localTripId: Long) {
        // Without a positive id there is no stored trip to read, so the current mode is left as it
        // is.
        if (localTripId <= 0) return
        val trip = tripRepository.getTrip(localTripId) ?: return
        val legs = tripRepository.getTransportLegs(localTripId).map { it.toDraftLeg() }
        val stops = tripRepository.getStopPlaces(localTripId).map { p ->
            DraftStop(
                name = p.name,
                day = p.day,
                arriveDate = p.arriveDate,
                leaveDate = p.leaveDate,
                serverPlaceId = p.serverPlaceId,
            )
        }
        _travelMode.value = resolveMapTravelMode(
            planKind = TransportPlanKind.parseOrDefault(trip.transportPlanKind),
            transportMode = TransportMode.parseOrDefault(trip.transportMode),
            legs = legs,
            stops = stops,
            activeDay = _selectedDay.value.takeIf { it > 0 },
            startDate = trip.startDate,
        )
        // Modes without a route clear the drawn route instead of rebuilding links for it.
        if (isNonRoutableTravelMode()) {
            clearRouteForNonRoutableMode()
        } else {
            rebuildLinks()
        }
    }

    // ── Traffic toggle ─────────────────────────────────────────────────────
    fun toggleTrafficBar() { _trafficBarOpen.value = !_trafficBarOpen.value }

    // ── Mode sheet ─────────────────────────────────────────────────────────
    fun openModeSheet() {
        _modeSheetOpen.value = true
        // Loading is set before the launch so the sheet shows it at once, and the finally block
        // clears it even when the request fails.
        _modeQuotesLoading.value = true
        viewModelScope.launch {
            try {
                val res = tourMapApi.getRouteModes(tripId)
                _modeQuotes.value = res.modes
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            } finally {
                _modeQuotesLoading.value = false
            }
        }
    }
    fun closeModeSheet() { _modeSheetOpen.value = false }

    fun selectMode(mode: String) {
        viewModelScope.launch {
            try {
                // The server patch runs first, so on MapApiException the local mode stays
                // unchanged and the sheet stays open.
                tourMapApi.patchTransport(tripId, mode)
                _travelMode.value = TransportMode.fromRaw(mode)?.toMapTravelMode() ?: mode.lowercase()
                _modeSheetOpen.value = false
                if (isNonRoutableTravelMode()) {
                    clearRouteForNonRoutableMode()
                } else {
                    loadRoute(force = false)
                }
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
        }
    }
}
