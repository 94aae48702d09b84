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
