package com.lanvotia.anyaudioguide.ui.map

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.domain.model.postalLine
import java.util.Locale

/**
 * A GPX 1.1 document of the stops in order: one waypoint per stop with coordinates and a route
 * through them. Stops without coordinates are left out.
 */
internal fun buildGpx(
    title: String,
    creator: String,
    stops: List<PlaceEntity>,
    addresses: List<TripAddressEntity>,
): String {
    val located = stops.mapNotNull { stop ->
        val lat = stop.pinLat(addresses) ?: return@mapNotNull null
        val lng = stop.pinLng(addresses) ?: return@mapNotNull null
        Triple(stop, lat, lng)
    }
    fun point(tag: String, stop: PlaceEntity, lat: Double, lng: Double): String {
        val desc = stop.postalLine(addresses)?.let { "<desc>${gpxEscape(it)}</desc>" }.orEmpty()
        return String.format(Locale.US, "<%s lat=\"%.6f\" lon=\"%.6f\"><name>%s</name>%s</%s>", tag, lat, lng, gpxEscape(stop.name), desc, tag)
    }
    return buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"${gpxEscape(creator)}\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("<metadata><name>${gpxEscape(title)}</name></metadata>\n")
        located.forEach { (stop, lat, lng) -> append(point("wpt", stop, lat, lng)).append('\n') }
        append("<rte><name>${gpxEscape(title)}</name>\n")
        located.forEach { (stop, lat, lng) -> append(point("rtept", stop, lat, lng)).append('\n') }
        append("</rte>\n</gpx>\n")
    }
}

private fun gpxEscape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
