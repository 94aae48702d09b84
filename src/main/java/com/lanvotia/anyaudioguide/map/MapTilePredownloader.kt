package com.lanvotia.anyaudioguide.map

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object MapTilePredownloader {

    /**
     * Fits the camera bounds over the tour, zooms in one level briefly for more detailed tiles,
     * then moves back, pausing between moves so tiles can load.
     */
    suspend fun warmTourArea(map: GoogleMap, points: List<LatLng>, paddingPx: Int = 80): Boolean {
        // With no points the camera is left untouched.
        if (points.isEmpty()) return false
        val bounds = LatLngBounds.builder().apply {
            points.forEach { include(it) }
        }.build()
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx))
        delay(450L)
        val center = map.cameraPosition.target
        val baseZoom = map.cameraPosition.zoom
        // One level closer for detail, capped at 16; for example, 14.3 becomes 15.3 and 15.6
        // becomes 16.
        val detailZoom = (baseZoom + 1f).coerceAtMost(16f)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, detailZoom))
        delay(450L)
        // Returns to the fitted zoom, but never wider than 10.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, baseZoom.coerceAtLeast(10f)))
        delay(350L)
        // Ends on the fitted tour view.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx))
        delay(250L)
        return true
    }
}
