package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Picks the camera target once the camera has stopped; clears the selected place unless
 * the move was caused by selecting that place.
 */
internal class CameraIdleCollector(
    private val cameraPositionState: CameraPositionState,
    private val picked: MutableState<LatLng>,
    private val suppressPlaceIdClear: MutableState<Boolean>,
    private val placeIdEditable: MutableState<Boolean>,
    private val selectedPlaceId: MutableState<String?>,
    private val pickedFormattedAddress: MutableState<String?>,
) : FlowCollector<Boolean> {
    /**
     * The emitted value is ignored, so every value that reaches this collector triggers a pick.
     */
    override suspend fun emit(value: Boolean) {
        val c = cameraPositionState.position.target
        picked.value = c
        // The flag is one-shot: the first stop after a place selection consumes it and keeps the
        // place, and later stops clear it again.
        if (suppressPlaceIdClear.value) {
            suppressPlaceIdClear.value = false
        } else if (placeIdEditable.value) {
            selectedPlaceId.value = null
            pickedFormattedAddress.value = null
        }
    }
}
