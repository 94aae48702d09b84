package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.domain.model.mapRouteModeAgrees
import com.lanvotia.anyaudioguide.map.TourRouteCache
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A null stop revision counts as current. Otherwise it must equal the trip's revision, so an
 * edited trip makes older cached routes stale.
 */
internal fun isRouteCacheRevisionCurrent(
    cacheStopRevision: Int?,
    currentTripRevision: Int,
): Boolean = cacheStopRevision == null || cacheStopRevision == currentTripRevision

class TourMapViewModel(application: Application) : AndroidViewModel(application) {
    private val appContainer = application.appContainer
    private val tripRepository = appContainer.tripRepository
    private val tourMapApi = appContainer.tourMapApi
    private val routeCache = TourRouteCache(application)
    private val connectivityMonitor = appContainer.connectivityMonitor

    private var routeJob: Job? = null
    private var tripId: Long = -1L
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _addresses = MutableStateFlow<List<TripAddressEntity>>(emptyList())
    private val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _selectedDay = MutableStateFlow(0)
    private val _travelMode = MutableStateFlow("")

    private val _route = MutableStateFlow<TourMapApi.TourRouteDto?>(null)
    private val _highlightLegIndex = MutableStateFlow<Int?>(null)
    private val _routeFocusNonce = MutableStateFlow(0)
    private val _focusLatLng = MutableStateFlow<Pair<Double, Double>?>(null)
    /** Live route failed; stored route still on map when present. */
    private val _routeUnavailableHint = MutableStateFlow<String?>(null)

    private val _selection = MutableStateFlow<TourMapSelection>(TourMapSelection.None)
    private val _selectionScrollNonce = MutableStateFlow(0)

    fun clearSelection() {
        _selection.value = TourMapSelection.None
        _highlightLegIndex.value = null
    }

    fun selectStop(stopId: Long) {
        _selection.value = TourMapSelection.Stop(stopId)
        _highlightLegIndex.value = null
        // StateFlow skips equal values, so bumping this counter lets the UI scroll again even when
        // the same stop is chosen twice.
        _selectionScrollNonce.value = _selectionScrollNonce.value + 1
        // The selection stays set even when the stop isn't in the list. The map is refocused only
        // when both coordinates resolve.
        val stop = _stops.value.firstOrNull { it.id == stopId } ?: return
        val lat = pinLat(stop, _addresses.value)
        val lng = pinLng(stop, _addresses.value)
        if (lat != null && lng != null) {
            _focusLatLng.value = lat to lng
            _routeFocusNonce.value = _routeFocusNonce.value + 1
        }
    }

    fun selectPoi(poiId: Long) {
        _selection.value = TourMapSelection.Poi(poiId)
        _highlightLegIndex.value = null
        _selectionScrollNonce.value = _selectionScrollNonce.value + 1
        val poi = _pois.value.firstOrNull { it.id == poiId } ?: return
        val lat = pinLat(poi, _addresses.value)
        val lng = pinLng(poi, _addresses.value)
        if (lat != null && lng != null) {
            _focusLatLng.value = lat to lng
            _routeFocusNonce.value = _routeFocusNonce.value + 1
        }
    }

    fun selectRoute(legIndex: Int? = null) {
        _selection.value = TourMapSelection.Route(legIndex)
        _highlightLegIndex.value = legIndex
        _focusLatLng.value = null
        _selectionScrollNonce.value = _selectionScrollNonce.value + 1
        // Only a specific leg refocuses the map. A whole-route selection clears the focus point
        // and leaves the camera where it is.
        if (legIndex != null) {
            _routeFocusNonce.value = _routeFocusNonce.value + 1
        }
    }

    fun loadRoute(force: Boolean) {
        if (tripId <= 0) return
        // The previous request is cancelled so a slower, older response can't overwrite the route
        // for a newer day or mode.
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            if (isNonRoutableTravelMode()) {
                clearRouteForNonRoutableMode()
                return@launch
            }
            val day = _selectedDay.value
            // Day 0 means every day: day 0 gives "all" and day 3 gives "3".
            val dayKey = if (day > 0) day.toString() else "all"
            val mode = _travelMode.value
            val trip = tripRepository.getTrip(tripId)
            // A missing trip counts as revision 0.
            val tripRev = trip?.serverRevision ?: 0
            val cached =
                if (force) null else routeCache.loadIfFresh(tripId, dayKey, mode)
            if (cached != null &&
                isRouteCacheRevisionCurrent(cached.stopRevision, tripRev) &&
                mapRouteModeAgrees(mode, cached.mode)
            ) {
                _route.value = cached
                _routeUnavailableHint.value = null
                return@launch
            }
            // This is loaded before the request so it can be shown if the request fails.
            val cachedAny = routeCache.load(tripId, dayKey, mode)
            try {
                val response = tourMapApi.getTourRoute(tripId, dayKey, mode)
                _route.value = response
                _routeUnavailableHint.value = null
                // A response in another mode is still shown but not cached under the requested
                // mode's key.
                if (mapRouteModeAgrees(mode, response.mode)) {
                    routeCache.save(tripId, dayKey, mode, response)
                }
            } catch (err: TourMapApi.MapApiException) {
                if (cachedAny != null) {
                    _route.value = cachedAny
                    _routeUnavailableHint.value = if (!isOnline.value) {
                        getApplication<Application>().getString(R.string.map_route_cached_offline)
                    } else {
                        getApplication<Application>().getString(R.string.map_route_cached_stale)
                    }
                } else {
                    _route.value = null
                    val rawMsg = err.message.orEmpty()
                    // The order matters. Offline comes first, and "routes_pro status" must be
                    // checked before the broader "routes_pro" match.
                    _routeUnavailableHint.value = when {
                        !isOnline.value ->
                            getApplication<Application>().getString(R.string.map_route_unavailable_offline)
                        rawMsg.contains("need at least 2", ignoreCase = true) ||
                            rawMsg.contains("(400)") ->
                            getApplication<Application>().getString(R.string.map_route_need_geocoded_stops)
                        rawMsg.contains("(502)") ||
                            rawMsg.contains("PERMISSION_DENIED", ignoreCase = true) ||
                            rawMsg.contains("routes_pro status", ignoreCase = true) ->
                            getApplication<Application>().getString(R.string.map_route_google_blocked)
                        rawMsg.contains("routes_pro", ignoreCase = true) ||
                            rawMsg.contains("(503)") ||
                            rawMsg.contains("unavailable", ignoreCase = true) ->
                            getApplication<Application>().getString(R.string.map_route_live_offline)
                        rawMsg.isBlank() ->
                            getApplication<Application>().getString(R.string.map_route_unavailable_fallback)
                        else -> rawMsg
                    }
                }
            }
        }
    }

}
