package com.lanvotia.anyaudioguide.ui.map

import com.google.android.gms.maps.model.LatLng

/**
 * One renderable map glyph: either a single stop pin or a cluster covering a
 * range of stop sequence numbers.
 */
internal sealed class StopMarkerRender {
    data class Pin(val item: StopMapItem) : StopMarkerRender()
    /**
     * Cluster stores its own position, since no single stop item backs it.
     */
    data class Cluster(val position: LatLng, val firstSeq: Int, val lastSeq: Int) : StopMarkerRender()
}
