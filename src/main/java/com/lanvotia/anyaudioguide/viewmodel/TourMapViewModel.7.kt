package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.dto.ItineraryPinDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TourMapViewModel(application: Application) : AndroidViewModel(application) {

    private val tripRepository: TripRepository
    private val tourMapApi: TourMapApi
    private val tourLocationShare: TourLocationShare
    private val appSettings: AppSettingsRepository
    private var tripId: Long = 0L

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _pins = MutableStateFlow<List<ItineraryPinDto>>(emptyList())
    private val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _message = MutableStateFlow<String?>(null)
    private val _busy = MutableStateFlow(false)

    private val _travelMode: MutableStateFlow<String>
    private val _pendingRoutePreview = MutableStateFlow<String?>(null)
    private val _highlightLegIndex = MutableStateFlow<Int?>(null)
    private val _routeFocusNonce = MutableStateFlow(0)
    private val _focusLatLng = MutableStateFlow<Pair<Double, Double>?>(null)
    private val _locationSharePromptOpen = MutableStateFlow(false)
    private var onPrefetchAttached: ((String) -> Unit)? = null

    fun focusLatLon(lat: Double, lon: Double, label: String?) {
        // A point focus replaces any highlighted route leg.
        _highlightLegIndex.value = null
        _focusLatLng.value = lat to lon
        // StateFlow skips equal values, so bumping this counter lets a repeat focus on the same
        // coordinates still trigger a new camera move.
        _routeFocusNonce.value += 1
        if (!label.isNullOrBlank()) {
            _message.value = getApplication<Application>().getString(R.string.msg_showing_label, label)
        }
    }

    fun onRouteUpdated() {
        loadRoute(force = true)
    }

    fun setShareLocation(enabled: Boolean) {
        tourLocationShare.setSharing(enabled)
        // Read after the setSharing call: if sharing was requested but the flag stayed false, tell
        // the user location is required.
        if (enabled && !tourLocationShare.sharingEnabled.value) {
            _message.value = getApplication<Application>().getString(R.string.msg_location_required)
        }
    }

    fun dismissLocationSharePrompt() {
        _locationSharePromptOpen.value = false
        viewModelScope.launch {
            appSettings.setShareLocationPreference(tripId, false)
        }
    }

    fun acceptLocationSharePrompt() {
        _locationSharePromptOpen.value = false
        viewModelScope.launch {
            appSettings.setShareLocationPreference(tripId, true)
        }
        // Runs at once, without waiting for the preference write launched above.
        setShareLocation(true)
    }

    fun geocode() {
        viewModelScope.launch {
            _busy.value = true
            try {
                val result = tourMapApi.geocodeStops(tripId)
                _stops.value = tripRepository.getStopPlaces(tripId)
                _pois.value = tripRepository.getCandidatePlaces(tripId)
                // Pins are cleared because the geocoded stops may have moved.
                _pins.value = emptyList()
                _message.value = if (result.changed) {
                    getApplication<Application>().getString(R.string.msg_stops_geocoded)
                } else {
                    getApplication<Application>().getString(R.string.msg_coordinates_already_set)
                }
                rebuildLinks()
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
            // Reached after both success and a MapApiException, so the busy flag clears in either
            // case.
            _busy.value = false
        }
    }

    fun prefetchRoutePreview(traffic: Boolean = false) {
        viewModelScope.launch {
            // Checked before building points, so air or sea modes never call the routing API.
            if (isNonRoutableTravelMode()) {
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_air_sea_not_routed)
                return@launch
            }
            val pts = namedPoints().map { TourMapApi.RoutePoint(it.name, it.lat, it.lon) }
            // A route needs a start and an end; with one or zero geocoded stops there is nothing
            // to request.
            if (pts.size < 2) {
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_need_two_geocoded_stops)
                return@launch
            }
            try {
                val resp = tourMapApi.routePreview(tripId, _travelMode.value, traffic, pts)
                _pendingRoutePreview.value = resp.prompt_block
                // The listener gets the same prompt block stored in the pending preview.
                onPrefetchAttached?.invoke(resp.prompt_block)
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_travel_times_ready)
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
        }
    }
}
