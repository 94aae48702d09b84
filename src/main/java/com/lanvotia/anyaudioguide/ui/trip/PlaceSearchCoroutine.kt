/*
 * Runs one debounced place search: after the delay it reads the query, the camera target and the
 * session token, calls the search callback, stores the returned list and then clears the loading
 * flag.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.delay

/** Waits 300 ms, then searches places around the camera target and stores the results. */
internal class PlaceSearchCoroutine(
    private val q: String,
    private val cameraPositionState: CameraPositionState,
    private val onSearchPlaces: suspend (
        String,
        Double,
        Double,
        Double?,
        Double?,
        String?,
    ) -> List<TourMapApi.PlaceHit>,
    private val latitude: Double?,
    private val longitude: Double?,
    private val placesSessionToken: MutableState<String>,
    private val searchResults: MutableState<List<TourMapApi.PlaceHit>>,
    private val searchLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Cancellation during the debounce leaves the loading flag as it is.
        delay(300)
        try {
            val list: List<TourMapApi.PlaceHit> =
                if (q.trim().length < 2) {
                    emptyList()
                } else {
                    val c = cameraPositionState.position.target
                    // The camera target is read after the delay, so the search centres on where
                    // the camera is then; the untrimmed query is sent.
                    onSearchPlaces(q, c.latitude, c.longitude, latitude, longitude, placesSessionToken.value)
                }
            searchResults.value = list
        } finally {
            // This runs even when the search throws or is cancelled, so the loading flag is
            // cleared once the delay has passed.
            searchLoading.value = false
        }
    }
}
