package com.lanvotia.anyaudioguide.map

import android.content.res.Resources
import android.net.Uri
import com.lanvotia.anyaudioguide.R
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Builds **web** deep links to Google Maps **Directions** (https://www.google.com/maps/dir/...).
 *
 * One link holds at most an origin, [MAX_WAYPOINTS] waypoints and a destination. We therefore split a
 * day into multiple link segments when it has more stops than that, and we skip a segment when it
 * would contain only a single point.
 */
object GoogleMapsDirLinks {
    /** Packages used for the entries returned by [navigationApps]. */
    const val PACKAGE_GOOGLE_MAPS: String = "com.google.android.apps.maps"
    const val PACKAGE_WAZE: String = "com.waze"

    private const val MAX_WAYPOINTS = 9

    /**
     * @param travelMode e.g. `"driving"`, `"walking"`, `transit` — web: `travelmode=`
     */
    fun buildDayLinks(
        resources: Resources,
        points: List<NamedPoint>,
        travelMode: String = "driving",
    ): List<DayRouteLink> {
        // This only checks the total count. A day with a single point is still dropped per
        // segment.
        if (points.size < 2) return emptyList()
        // Days come out in ascending order; within a day, points keep their input order.
        val byDay = points.groupBy { it.day }.toSortedMap()
        val out = ArrayList<DayRouteLink>()
        for ((day, dayPts) in byDay) {
            // origin + waypoints + destination per link
            val segments = dayPts.windowed(MAX_WAYPOINTS + 2, MAX_WAYPOINTS + 1, partialWindows = true)
                .filter { it.size >= 2 }
            // Consecutive segments share an endpoint: 23 stops give segments 1-11, 11-21 and 21-23,
            // so every leg appears in a link; a trailing window of one stop is dropped.
            segments.forEachIndexed { index, pts ->
                if (pts.size < 2) return@forEachIndexed
                val url = buildUrl(pts, travelMode) ?: return@forEachIndexed
                val dayLbl = resources.getString(R.string.map_link_day, day)
                // The index and count cover the segments kept above.
                val partSuffix = if (segments.size > 1) {
                    resources.getString(R.string.map_link_part, index + 1, segments.size)
                } else {
                    null
                }
                out.add(
                    DayRouteLink(
                        day = day,
                        dayLabel = dayLbl,
                        partLabel = partSuffix,
                        url = url,
                        pointNames = pts.map { it.name },
                    ),
                )
            }
        }
        return out
    }

    fun buildUrl(points: List<NamedPoint>, travelMode: String): String? {
        if (points.size < 2) return null
        val origin = points.first()
        val dest = points.last()
        val mids = points.drop(1).dropLast(1)
        // More than 11 input points silently lose the extra middle stops. The chunking above never
        // passes more than nine middle points.
        val waypoints = mids.take(MAX_WAYPOINTS)
        val b = Uri.Builder()
            .scheme("https")
            .authority("www.google.com")
            .appendPath("maps")
            .appendPath("dir")
            .appendPath("")
            .appendQueryParameter("api", "1")
            .appendQueryParameter("travelmode", travelMode)
            .appendQueryParameter("origin", "${origin.lat},${origin.lon}")
            .appendQueryParameter("destination", "${dest.lat},${dest.lon}")
        if (waypoints.isNotEmpty()) {
            b.appendQueryParameter(
                "waypoints",
                waypoints.joinToString("|") { "${it.lat},${it.lon}" },
            )
        }
        return b.build().toString()
    }

    /**
     * App-specific chooser entries (Google Maps, Waze, any `geo:` handler).
     */
    fun navigationIntents(
        resources: Resources,
        name: String,
        lat: Double,
        lon: Double,
    ): List<Pair<String, Uri>> {
        val gmaps = resources.getString(R.string.map_nav_google_maps) to Uri.parse("google.navigation:q=$lat,$lon")
        val waze = resources.getString(R.string.map_nav_waze) to Uri.parse("https://waze.com/ul?ll=$lat,$lon&navigate=yes")
        // Coordinates go in raw; only the name is encoded, so spaces or parentheses in it cannot
        // break the label.
        val geo = resources.getString(R.string.map_nav_maps_geo) to Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(name)})")
        return listOf(gmaps, waze, geo)
    }

    /**
     * Google Maps and Waze entries for navigating to one destination.
     */
    fun navigationApps(
        resources: Resources,
        name: String,
        lat: Double? = null,
        lon: Double? = null,
        waypoints: List<NamedPoint> = emptyList(),
        placeId: String? = null,
        address: String? = null,
    ): List<NavigationApp> {
        val googleUri = Uri.parse(
            googleMapsNavigationUrl(
                name = name,
                latitude = lat,
                longitude = lon,
                placeId = placeId,
                waypoints = waypoints,
                address = address,
            ),
        )
        // Waze gets neither the place id nor the waypoints.
        val wazeUri = wazeNavigateUri(name = name, latitude = lat, longitude = lon, address = address)
        return listOf(
            NavigationApp(
                label = resources.getString(R.string.map_nav_google_maps),
                packageName = PACKAGE_GOOGLE_MAPS,
                uri = googleUri,
            ),
            NavigationApp(
                label = resources.getString(R.string.map_nav_waze),
                packageName = PACKAGE_WAZE,
                uri = wazeUri,
            ),
        )
    }

    /**
     * Google Maps directions link driving to the [mapsDestinationQuery] destination, with an optional
     * place id and up to [MAX_WAYPOINTS] waypoints.
     */
    fun googleMapsNavigationUrl(
        name: String,
        latitude: Double? = null,
        longitude: Double? = null,
        placeId: String? = null,
        waypoints: List<NamedPoint> = emptyList(),
        address: String? = null,
    ): String {
        // The query is empty only when the name, the address and the coordinate pair are all
        // missing or blank.
        val query = mapsDestinationQuery(name, latitude, longitude, address)
        val sb = StringBuilder("https://www.google.com/maps/dir/?api=1")
        sb.append("&destination=").append(urlQuery(query))
        sb.append("&travelmode=driving")
        // A blank place id adds no parameter.
        placeId?.trim()?.takeIf { it.isNotEmpty() }?.let { sb.append("&destination_place_id=").append(urlQuery(it)) }
        val wp = waypoints.take(MAX_WAYPOINTS)
        if (wp.isNotEmpty()) {
            sb.append("&waypoints=")
                .append(urlQuery(wp.joinToString("|") { "${it.lat},${it.lon}" }))
        }
        return sb.toString()
    }

    /** [wazeNavigateUrl] parsed as a [Uri]. */
    fun wazeNavigateUri(
        name: String,
        latitude: Double? = null,
        longitude: Double? = null,
        address: String? = null,
    ): Uri = Uri.parse(wazeNavigateUrl(name, latitude, longitude, address))

    /**
     * HTTPS `waze.com/ul` link: navigates to the coordinates when known, otherwise searches for the
     * destination query.
     */
    fun wazeNavigateUrl(
        name: String,
        latitude: Double? = null,
        longitude: Double? = null,
        address: String? = null,
    ): String = if (latitude != null && longitude != null) {
        "https://waze.com/ul?ll=$latitude,$longitude&navigate=yes"
    } else {
        val query = mapsDestinationQuery(name, null, null, address)
        "https://waze.com/ul?q=" + urlQuery(query)
    }

    /**
     * What we hand to Google / Waze as `destination=` / `q=`.
     * Uses the address when coordinates are missing, otherwise the name, then the address, then the coordinates.
     */
    fun mapsDestinationQuery(
        name: String,
        latitude: Double?,
        longitude: Double?,
        address: String?,
    ): String {
        val addr = address?.trim().orEmpty()
        val n = name.trim()
        return when {
            // A complete coordinate pair makes the name win over the address; without it the
            // address wins. With a name, an address and no latitude, the address is returned.
            addr.isNotEmpty() && (latitude == null || longitude == null) -> addr
            n.isNotEmpty() -> n
            addr.isNotEmpty() -> addr
            latitude != null && longitude != null -> "$latitude,$longitude"
            else -> ""
        }
    }

    fun canNavigate(latitude: Double?, longitude: Double?, address: String?, placeId: String?): Boolean {
        // A place id alone passes, although the Waze link never uses it.
        return (latitude != null && longitude != null) || !address.isNullOrBlank() || !placeId.isNullOrBlank()
    }

    @Suppress("DEPRECATION")
    private fun urlQuery(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
        .replace("+", "%20")

    data class NamedPoint(
        val name: String,
        val lat: Double,
        val lon: Double,
        val day: Int = 1,
    )

    data class NavigationApp(
        val label: String,
        val packageName: String,
        val uri: Uri,
        val subtitle: String? = null,
    )

    data class DayRouteLink(
        val day: Int,
        val dayLabel: String,
        /** Non-null when [day] was split into more than one segment. */
        val partLabel: String?,
        val url: String,
        val pointNames: List<String>,
    )
}
