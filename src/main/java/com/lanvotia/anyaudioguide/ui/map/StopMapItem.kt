package com.lanvotia.anyaudioguide.ui.map

import com.google.android.gms.maps.model.LatLng

/** One stop shown on the map. */
internal data class StopMapItem(
    val stopId: Long?,
    val seq: Int,
    val isNext: Boolean,
    val position: LatLng,
    val title: String,
    val zIndex: Float,
)
