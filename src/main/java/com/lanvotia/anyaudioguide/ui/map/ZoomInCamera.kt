/*
 * Animates the camera in by one zoom level, and zoom suspends until the animation finishes.
 */
package com.lanvotia.anyaudioguide.ui.map

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.compose.CameraPositionState

internal class ZoomInCamera(private val cam: CameraPositionState) {
    suspend fun zoom() {
        cam.animate(CameraUpdateFactory.zoomIn())
    }
}
