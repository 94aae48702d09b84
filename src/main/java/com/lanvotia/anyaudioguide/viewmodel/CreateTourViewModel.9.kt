package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * View model for the create-tour screen: place autocomplete, place detail lookup
 * and the bias points used to rank search results.
 */
class CreateTourViewModel(
    private val context: Context,
    private val tourMapApi: TourMapApi,
    private val locationTracker: LocationTracker,
    private val clientConfig: ClientConfigRepository,
    private val log: AppLogger,
) : ViewModel() {

    /**
     * Holds the last failure text. Nothing here resets it on success.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    suspend fun autocompletePlaces(
        query: String,
        /** Visible map target; biases results toward what the user is looking at. */
        mapLatitude: Double? = null,
        mapLongitude: Double? = null,
        /** Place coordinates; used as a bias when far enough from the map point or when no map point is given. */
        placeLatitude: Double? = null,
        placeLongitude: Double? = null,
        sessionToken: String? = null,
    ): List<TourMapApi.PlaceHit> {
        // The GPS fix is read once, before the request.
        val gps: DeviceLocation? = locationTracker.location.value
        return try {
            val results = tourMapApi.autocompletePlaces(
                query = query,
                biases = buildAutocompleteBiases(
                    mapBiasLat = mapLatitude,
                    mapBiasLng = mapLongitude,
                    placeLat = placeLatitude,
                    placeLng = placeLongitude,
                    gpsLat = gps?.latitude,
                    gpsLng = gps?.longitude,
                ),
                sessionToken = sessionToken,
            ).results
            results
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming an empty result
            // plus an error message.
            throw e
        } catch (e: TourMapApi.MapApiException) {
            val err = e.error  // stable reference for smart cast
            _message.value = when (err) {
                is TourMapApi.MapApiError.Failed -> err.detail
                TourMapApi.MapApiError.NotSynced -> context.getString(R.string.msg_sign_in_search_places)
            }
            // Failures return an empty list, just like no matches; only [message] tells them
            // apart.
            emptyList()
        } catch (e: Exception) {
            _message.value = context.getString(R.string.msg_place_search_failed)
            log.warn(AppLogger.Area.NETWORK, "places_autocomplete_vm_fail", e.message ?: "error")
            emptyList()
        }
    }

    /** Build Autocomplete bias list from config. */
    private fun buildAutocompleteBiases(
        mapBiasLat: Double?,
        mapBiasLng: Double?,
        placeLat: Double?,
        placeLng: Double?,
        gpsLat: Double?,
        gpsLng: Double?,
    ): List<TourMapApi.PlaceBias> {
        // A bias point exists only when both of its coordinates are non-null.
        val mapPt = mapBiasLat?.let { mapBiasLng?.let { lng -> TourMapApi.PlaceBias(it, lng) } }
        val tourPt = placeLat?.let { placeLng?.let { lng -> TourMapApi.PlaceBias(it, lng) } }
        val gpsPt = gpsLat?.let { gpsLng?.let { lng -> TourMapApi.PlaceBias(it, lng) } }

        // Multi-bias mode always keeps the map point first. The place and GPS points are added
        // only if each is at least 50 km from every point already kept. Example: a place 30 km
        // from the map point is dropped, and GPS is then checked against the map point alone.
        if (mapPt != null && clientConfig.isPlacesMultiBiasSearch) {
            val minDistanceMeters = 50_000.0
            val out = mutableListOf(mapPt)
            fun farEnough(lat: Double, lng: Double) =
                out.all { Geo.distanceMeters(lat, lng, it.latitude, it.longitude) >= minDistanceMeters }
            if (tourPt != null && farEnough(tourPt.latitude, tourPt.longitude)) out.add(tourPt)
            if (gpsPt != null && farEnough(gpsPt.latitude, gpsPt.longitude)) out.add(gpsPt)
            return out
        }

        // Otherwise at most one bias is sent, in the order map, place, GPS. The list is empty when
        // none has both coordinates.
        return listOfNotNull(mapPt ?: tourPt ?: gpsPt)
    }

    /**
     * Place details after picking a prediction.
     * Pass [sessionToken] to reuse the autocomplete session.
     */
    suspend fun resolvePlaceDetails(placeId: String, sessionToken: String? = null): TourMapApi.PlaceHit? =
        try {
            tourMapApi.placeDetails(placeId, sessionToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _message.value = context.getString(R.string.msg_could_not_load_place)
            log.warn(AppLogger.Area.NETWORK, "places_details_vm_fail", e.message ?: "error")
            // A failed lookup yields null after setting [message].
            null
        }

}
