/*
 * Turns nearby places and browse destinations into one Quick Start list and pages it.
 * buildQuickStartNearbyList puts nearby places first, closest first, then region and city
 * destinations not already named among them. visibleQuickStartNearby and quickStartMoreCount then
 * split that list into shown rows and a hidden count, and they must get the same pageSize for the
 * two to agree.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto

internal const val QUICK_START_NEARBY_PAGE = 7

internal fun buildQuickStartNearbyList(
    nearby: List<TourMapApi.NearbyPlace>,
    destinations: List<BrowseDestinationDto>,
): List<QuickStartNearbyItem> {
    val sortedNearby = nearby.sortedBy { it.distanceM }
    // Names are trimmed and lowercased before matching, so a destination named "Rome " is dropped
    // when a nearby place is called "rome"; ids play no part in this check.
    val nearbyNames = sortedNearby.map { it.name.trim().lowercase() }.toSet()
    val nearbyRows = sortedNearby.map { place ->
        QuickStartNearbyItem(
            key = place.nearbyListKey(),
            name = place.name,
            subtitle = place.address.trim(),
            distanceM = place.distanceM,
            nearby = place,
        )
    }
    // Regions first, then cities; skip destinations already listed as nearby places.
    val broadRows = destinations
        .filter { it.reason == "region" || it.reason == "city" }
        .filter { it.name.trim().lowercase() !in nearbyNames }
        .sortedWith(
            compareBy<BrowseDestinationDto> { if (it.reason == "city") 1 else 0 }
                .thenBy { it.name },
        )
        .map { dest ->
            QuickStartNearbyItem(
                key = "dest-${dest.id}",
                name = dest.name,
                subtitle = dest.seedReasonLabel.trim(),
                distanceM = null,
                destination = dest,
            )
        }
    return nearbyRows + broadRows
}

/**
 * With 10 items and a page of 7, the collapsed list shows 7 rows and quickStartMoreCount gives 3;
 * with 5 items both helpers show all rows and report 0.
 */
internal fun visibleQuickStartNearby(
    items: List<QuickStartNearbyItem>,
    expanded: Boolean,
    pageSize: Int = QUICK_START_NEARBY_PAGE,
): List<QuickStartNearbyItem> =
    if (expanded || items.size <= pageSize) items else items.take(pageSize)

internal fun quickStartMoreCount(
    total: Int,
    expanded: Boolean,
    pageSize: Int = QUICK_START_NEARBY_PAGE,
): Int =
    if (expanded) 0 else (total - pageSize).coerceAtLeast(0)

internal fun autocompleteSecondaryLine(street: String, distanceLabel: String?): String {
    val line = street.trim()
    val dist = distanceLabel?.trim().orEmpty()
    // A blank part is left out together with its separator, and if both parts are blank the result
    // is an empty string.
    return when {
        dist.isEmpty() -> line
        line.isEmpty() -> dist
        else -> "$line · $dist"
    }
}

private fun TourMapApi.NearbyPlace.nearbyListKey(): String {
    val id = placeId?.trim().orEmpty()
    return when {
        id.isNotEmpty() -> "nearby-$id"
        else -> "nearby-$name-$latitude-$longitude"
    }
}
