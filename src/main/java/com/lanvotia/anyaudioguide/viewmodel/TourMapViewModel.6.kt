package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TourMapViewModel(
    application: Application,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
) : AndroidViewModel(application) {
    private var dayRouteJob: Job? = null

    private var tripId: Long = 0L

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _addresses = MutableStateFlow<List<TripAddressEntity>>(emptyList())
    private val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()

    private val _selectedDay = MutableStateFlow(0)
    private val _route = MutableStateFlow<TourMapApi.TourRouteDto?>(null)
    private val _highlightLegIndex = MutableStateFlow<Int?>(null)
    private val _routeFocusNonce = MutableStateFlow(0)
    private val _focusLatLng = MutableStateFlow<Pair<Double, Double>?>(null)
    private val _selection = MutableStateFlow<TourMapSelection?>(null)

    /**
     * The highest itinerary day among stops, or 0 when there are none.
     */
    private val dayChipCount: StateFlow<Int> = _stops
        .map { stops -> stops.maxOfOrNull { itineraryDay(it) } ?: 0 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    fun deletePoi(poiId: Long) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                tripRepository.deletePlace(poiId)
                if ((_selection.value as? TourMapSelection.Poi)?.poiId == poiId) {
                    clearSelection()
                }
                _pois.value = tripRepository.getCandidatePlaces(tripId)
                tripSync.syncPayload(tripId)
            } catch (e: Exception) {
                val fallback = app.getString(R.string.msg_could_not_remove_poi)
                // Internal payload errors are replaced by the generic message.
                _message.value = if (e is ApiException) {
                    e.message?.takeIf { it.isNotBlank() } ?: fallback
                } else {
                    e.message?.takeIf { it.isNotBlank() && !it.startsWith("trip payload") } ?: fallback
                }
                // Deletion may have succeeded locally before sync failed, so the list is reloaded
                // either way.
                _pois.value = tripRepository.getCandidatePlaces(tripId)
            }
        }
    }

    fun stepStop(delta: Int) {
        if (delta == 0) return
        val all = _stops.value
        if (all.isEmpty()) return
        val day = _selectedDay.value
        val visible = if (day == 0) {
            all
        } else {
            all.filter { itineraryDay(it) == day }
        }
        if (visible.isEmpty()) return

        val selectedRoute = _selection.value as? TourMapSelection.Route
        if (selectedRoute != null) {
            val target = routeStepTarget(selectedRoute.legIndex, delta, visible) ?: return
            navigateToStop(target)
            return
        }

        val current = (_selection.value as? TourMapSelection.Stop)?.stopId
        // With no selected stop, or one outside the visible list, stepping forward starts at -1
        // and backward at size, so the first step lands on the first or last visible stop. With 5
        // visible stops, delta -1 gives index 4.
        val index = (if (current == null) -1 else visible.indexOfFirst { it.id == current })
            .takeIf { it >= 0 }
            ?: if (delta > 0) -1 else visible.size

        var targetIndex = index + delta
        // Stepping past the visible day moves into the neighbouring day.
        val target: PlaceEntity = when {
            targetIndex in visible.indices -> visible[targetIndex]
            // The all-days view clamps at either end instead of wrapping.
            day == 0 -> visible[targetIndex.coerceIn(0, visible.lastIndex)]
            delta > 0 -> {
                // There is no day chip past the highest itinerary day, so stepping forward stops
                // here.
                if (day >= dayChipCount.value) return
                all.filter { itineraryDay(it) == day + 1 }.firstOrNull() ?: return
            }
            else -> {
                if (day <= 1) {
                    // Day 1 looks for any earlier-day stop. If there is none, it falls back to the
                    // all-days view without selecting a stop.
                    all.lastOrNull { itineraryDay(it) < day } ?: run {
                        setSelectedDay(0)
                        return
                    }
                } else {
                    all.filter { itineraryDay(it) == day - 1 }.lastOrNull() ?: run {
                        setSelectedDay(0)
                        return
                    }
                }
            }
        }
        navigateToStop(target)
    }

    private fun routeStepTarget(
        legIndex: Int?,
        delta: Int,
        visible: List<PlaceEntity>,
    ): PlaceEntity? {
        if (legIndex != null) {
            val leg = _route.value?.legs?.getOrNull(legIndex) ?: return null
            // Forward on a leg goes to its destination stop; backward goes to its origin.
            val serverId = if (delta > 0) leg.toStopId else leg.fromStopId
            val name = if (delta > 0) leg.toName else leg.fromName
            return resolveStop(serverId, name)
        }
        // With a route but no leg selected, forward jumps to the last visible stop and backward to
        // the first.
        return if (delta > 0) visible.lastOrNull() else visible.firstOrNull()
    }

    private fun resolveStop(serverPlaceId: Long, name: String): PlaceEntity? {
        // A server id match wins. A case-insensitive name match is the fallback, and the first
        // match wins when names repeat.
        if (serverPlaceId > 0L) {
            _stops.value.firstOrNull { it.serverPlaceId == serverPlaceId }?.let { return it }
        }
        if (name.isNotBlank()) {
            return _stops.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
        return null
    }

    private fun navigateToStop(target: PlaceEntity) {
        val previousDay = _selectedDay.value
        val targetDay = itineraryDay(target)
        if (previousDay == 0) {
            if (_selectedDay.value != targetDay) {
                _selectedDay.value = targetDay
                // Cancel the previous load so an older day's route cannot overwrite this one.
                dayRouteJob?.cancel()
                dayRouteJob = viewModelScope.launch {
                    applyPlanTravelMode(tripId)
                    loadRoute()
                }
            }
        } else if (targetDay != previousDay) {
            val nextDay = when {
                // Going back from day 1 to a stop from an earlier day switches to the all-days
                // view instead of selecting that day.
                previousDay <= 1 && targetDay < previousDay -> 0
                else -> targetDay
            }
            setSelectedDay(nextDay)
        }
        selectStop(target.id)
    }

    fun routeToNext() {
        val route = _route.value
        val next = route?.nextStop
        if (next != null) {
            // The leg before the next stop is highlighted. For example, seq 3 gives leg 2, and seq
            // 0 is clamped to leg 0.
            _highlightLegIndex.value = (next.seq - 1).coerceAtLeast(0)
            _focusLatLng.value = null
            // Bumping the nonce emits even when the leg index is unchanged, so the map refocuses
            // on every call.
            _routeFocusNonce.value += 1
            return
        }
        val next2 = nextStop()
        if (next2 != null) {
            val lat = pinLat(next2, _addresses.value)
            val lng = pinLng(next2, _addresses.value)
            if (lat != null && lng != null) {
                focusLatLon(lat, lng, next2.name)
                return
            }
        }
        _message.value = getApplication<Application>().getString(R.string.msg_no_next_stop_geocode)
    }
}
