package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.google.android.gms.maps.model.LatLng
import java.util.UUID

/** Resolves a place id to its details, selects it and starts a new places session. */
internal class PlaceResolveCoroutine(
    private val onResolvePlace: suspend (String, String?) -> TourMapApi.PlaceHit?,
    private val placeId: String,
    private val placesSessionToken: MutableState<String>,
    private val picked: MutableState<LatLng>,
    private val cameraTarget: MutableState<LatLng>,
    private val selectedPlaceId: MutableState<String?>,
    private val pickedFormattedAddress: MutableState<String?>,
    private val suppressPlaceIdClear: MutableState<Boolean>,
    private val placeIdEditable: MutableState<Boolean>,
    private val searchResults: MutableState<List<TourMapApi.PlaceHit>>,
    private val searchQuery: MutableState<String>,
    private val searchLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // A null result leaves the selection and the session token unchanged and only clears
            // loading.
            val detail = onResolvePlace(placeId, placesSessionToken.value)
            if (detail != null) {
                selectHit(
                    picked, cameraTarget, selectedPlaceId, pickedFormattedAddress,
                    suppressPlaceIdClear, placeIdEditable, searchResults, searchQuery,
                    detail,
                )
                // A new token is made only after a successful resolve, so failed lookups stay in
                // the same session.
                placesSessionToken.value = UUID.randomUUID().toString()
            }
        } finally {
            // This runs on exceptions and cancellation too, so this call does not leave loading
            // set.
            searchLoading.value = false
        }
    }
}

/**
 * Selects a resolved place: the pin and camera move to it, and the place id and address are kept
 * through the camera move that follows (see [CameraIdleCollector]). The search list closes and the
 * field shows the place's name.
 */
internal fun selectHit(
    picked: MutableState<LatLng>,
    cameraTarget: MutableState<LatLng>,
    selectedPlaceId: MutableState<String?>,
    pickedFormattedAddress: MutableState<String?>,
    suppressPlaceIdClear: MutableState<Boolean>,
    placeIdEditable: MutableState<Boolean>,
    searchResults: MutableState<List<TourMapApi.PlaceHit>>,
    searchQuery: MutableState<String>,
    hit: TourMapApi.PlaceHit,
) {
    val lat = hit.latitude
    val lng = hit.longitude
    if (lat != null && lng != null) {
        val target = LatLng(lat, lng)
        picked.value = target
        cameraTarget.value = target
        suppressPlaceIdClear.value = true
    }
    selectedPlaceId.value = hit.placeId
    pickedFormattedAddress.value = hit.formattedAddress
    searchResults.value = emptyList()
    searchQuery.value = placePrimaryName(hit.displayName)
}
