package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TourMapViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as AnyAudioGuideApplication
    private val tripRepository: TripRepository = app.tripRepository
    private val tripSync: TripSync = app.tripSync
    private val tourMapApi: TourMapApi = app.tourMapApi

    private var tripId: Long = 0L

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _message = MutableStateFlow<String?>(null)

    /** Mark [stopId] as the user's current stop (local + server). */
    fun setCurrentStop(stopId: Long) {
        if (tripId <= 0L) return
        // Selecting the stop that is already CURRENT does nothing, so no repeat write, sync or
        // message.
        if (_stops.value.find { it.id == stopId }?.status == "CURRENT") return
        viewModelScope.launch {
            // A null title means nothing was set, so there is no reload or message.
            val title = tripRepository.setCurrentStop(tripId, stopId) ?: return@launch
            // The first reload shows the local change before the server call returns.
            _stops.value = tripRepository.getStopPlaces(tripId)
            // A server failure leaves the local change in place and still shows the message.
            runCatching { tripSync.setCurrentStopOnServer(tripId, stopId) }
            // Reloads again so the list reflects whatever state the sync left.
            _stops.value = tripRepository.getStopPlaces(tripId)
            _message.value = getApplication<Application>().getString(R.string.msg_now_at_stop, title)
        }
    }

    /**
     * Resolve typed text → place suggestions, biased towards the map position or,
     * failing that, the place position. Returns an empty list on failure.
     */
    suspend fun autocompletePlaces(
        query: String,
        mapLatitude: Double?,
        mapLongitude: Double?,
        placeLatitude: Double?,
        placeLongitude: Double?,
        sessionToken: String?
    ): List<com.lanvotia.anyaudioguide.data.remote.TourMapApi.PlaceHit> = try {
        // The map position wins over the place position, and each needs both coordinates; with
        // neither, the request has no bias.
        val bias = when {
            mapLatitude != null && mapLongitude != null ->
                com.lanvotia.anyaudioguide.data.remote.TourMapApi.PlaceBias(mapLatitude, mapLongitude)
            placeLatitude != null && placeLongitude != null ->
                com.lanvotia.anyaudioguide.data.remote.TourMapApi.PlaceBias(placeLatitude, placeLongitude)
            else -> null
        }
        tourMapApi.autocompletePlaces(
            query = query,
            locationBiases = listOfNotNull(bias),
            sessionToken = sessionToken
        ).results
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops; catching it as an
        // Exception would turn it into an empty result.
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Resolve a place id to its details. Returns null on failure.
     */
    suspend fun resolvePlaceDetails(
        placeId: String,
        sessionToken: String? = null
    ): TourMapApi.PlaceHit? = try {
        tourMapApi.placeDetails(placeId, sessionToken)
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so cancellation propagates instead of looking like a failed lookup.
        throw e
    } catch (e: Exception) {
        null
    }

    /** Save a picked address onto a stop and pin its coordinates. */
    fun setStopAddress(
        stopId: Long,
        addressLine: String,
        latitude: Double,
        longitude: Double,
        mapsPlaceId: String?
    ) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            // NonCancellable lets the local save, upload, refresh and reload finish even if the
            // ViewModel is cleared mid-way, such as when the screen closes right after picking an
            // address.
            withContext(NonCancellable) {
                tripRepository.setStopAddress(tripId, stopId, addressLine, latitude, longitude, mapsPlaceId)
                runCatching { tripSync.uploadStopAddresses(tripId) }
                runCatching { tripSync.refreshAddressesFromServer(tripId) }
                refreshStops()
            }
        }
    }

    /** Attach a saved address to a stop and resync. */
    fun attachStopAddress(stopId: Long, addressKey: Long) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            withContext(NonCancellable) {
                tripSync.attachAddressToStop(tripId, stopId, addressKey)
                runCatching { tripSync.refreshGeometryFromServer(tripId) }
                refreshStops()
            }
        }
    }

}
