/*
 * Zooms the map camera in by one zoom level, suspending while the camera animates the move.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.compose.CameraPositionState

suspend fun zoomInCamera(cameraPositionState: CameraPositionState) {
    cameraPositionState.animate(CameraUpdateFactory.zoomIn())
}
