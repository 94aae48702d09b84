/*
 * Builds the text of tour engage prompts, mostly from localized string resources, with trimmed
 * names passed as format arguments. Only the GPS alert is put together in code, and it starts with
 * GPS_MARKER.
 */
package com.lanvotia.anyaudioguide.data.engage

import android.content.Context

import com.lanvotia.anyaudioguide.R

object TourEngagePrompts {
    fun morning(context: Context): String = context.getString(R.string.engage_morning)

    fun evening(context: Context): String = context.getString(R.string.engage_evening)

    /**
     * For example, 300 m, " Museum " and park give "GPS: 300 m away from Museum (park)".
     */
    fun gpsAlertText(distanceLabel: String, placeName: String, kindLabel: String): String =
        "$GPS_MARKER $distanceLabel away from ${placeName.trim()} ($kindLabel)"

    fun approach(context: Context, stopName: String, distanceLabel: String): String =
        context.getString(R.string.engage_approach, stopName.trim(), distanceLabel)

    fun itinerary(context: Context): String = context.getString(R.string.engage_itinerary)

    /**
     * Passes the distance first and the name second, the reverse of approach.
     */
    fun poi(context: Context, name: String, distanceLabel: String): String =
        context.getString(R.string.engage_poi, distanceLabel, name.trim())

    fun nextStopFallback(context: Context): String = context.getString(R.string.engage_next_stop)

    fun thisPlaceFallback(context: Context): String = context.getString(R.string.engage_this_place)

    const val GPS_MARKER: String = "GPS:"
}
