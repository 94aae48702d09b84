package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.dto.ItineraryPinDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.map.MapTileCacheRegistry
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TourMapViewModel(
    application: Application,
    private val tripRepository: TripRepository,
    private val tourMapApi: TourMapApi,
    private val tileCacheRegistry: MapTileCacheRegistry
) : AndroidViewModel(application) {

    private var tripId: Long = 0L

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _addresses = MutableStateFlow<List<TripAddressEntity>>(emptyList())
    private val _pins = MutableStateFlow<List<ItineraryPinDto>>(emptyList())
    private val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _message = MutableStateFlow<String?>(null)
    private val _busy = MutableStateFlow(false)
    private val _selectedDay = MutableStateFlow(0)
    private val _travelMode = MutableStateFlow("")

    fun rebuildSchedule() {
        viewModelScope.launch {
            // This check runs before busy is set and before the API call, so a non-routable mode
            // only posts the message.
            if (isNonRoutableTravelMode()) {
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_air_sea_not_routed)
                return@launch
            }
            _busy.value = true
            // A selected day of 0 or below means no day is chosen, so the rebuild is sent for day
            // 1.
            val day = _selectedDay.value.takeIf { it > 0 } ?: 1
            try {
                tourMapApi.rebuildSchedule(tripId, day, _travelMode.value)
                _stops.value = tripRepository.getStopPlaces(tripId)
                _pois.value = tripRepository.getCandidatePlaces(tripId)
                // Pins are emptied after a successful rebuild rather than reloaded.
                _pins.value = emptyList()
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_schedule_rebuilt_travel)
            } catch (e: TourMapApi.MapApiException) {
                // Stops and candidates keep their previous values here, because their reloads come
                // after the call that threw.
                _message.value = e.message
            }
            _busy.value = false
        }
    }

    fun nextStop(): PlaceEntity? {
        val next = itineraryNextStop() ?: return null
        if (next.pinLat(_addresses.value) != null && next.pinLng(_addresses.value) != null) {
            return next
        }
        // Without coordinates, fall back to the next planned stop that has them.
        return _stops.value.firstOrNull {
            // The first match in list order wins, and it must come strictly after the unplaced
            // stop. Null is returned when none qualifies.
            it.status == "PLANNED" && it.sortOrder > next.sortOrder &&
                it.pinLat(_addresses.value) != null && it.pinLng(_addresses.value) != null
        }
    }

    fun itineraryNextStop(): PlaceEntity? = TourMapItineraryProgress.nextStop(_stops.value)

    fun itineraryCurrentStop(): PlaceEntity? = _stops.value.firstOrNull { it.status == "CURRENT" }

    fun goToItineraryStop(target: PlaceEntity) {
        navigateToStop(target)
    }

    suspend fun recordTilePredownload(stopCount: Int) {
        // Zero means no trip is set, so nothing is recorded. A trip missing from the repository is
        // skipped too.
        if (tripId <= 0) return
        val trip = tripRepository.getTrip(tripId) ?: return
        tileCacheRegistry.record(tripId, trip.title, stopCount, trip.updatedAt)
    }

}
