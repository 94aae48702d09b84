/*
 * Represents a tour map selection as exactly one of a stop, a Poi, the route, or nothing.
 */
package com.lanvotia.anyaudioguide.viewmodel

sealed class TourMapSelection {
    data class Stop(val stopId: Long) : TourMapSelection()
    data class Poi(val poiId: Long) : TourMapSelection()
    data class Route(val legIndex: Int? = null) : TourMapSelection()
    data object None : TourMapSelection()
}
