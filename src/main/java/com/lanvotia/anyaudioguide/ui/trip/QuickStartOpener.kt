/*
 * Builds the plain-text opener for a Quick Start site guide: a heading, a start line and the name,
 * then the address, place id and coordinates only when they are present, with coordinates needing
 * both values; the final trim drops the trailing newline.
 */
package com.lanvotia.anyaudioguide.ui.trip

internal fun quickStartOpenerText(
    name: String,
    address: String,
    mapsPlaceId: String?,
    latitude: Double?,
    longitude: Double?,
): String = buildString {
    appendLine("QUICK START SITE")
    appendLine("Starting a site guide for ${name.trim()}.")
    appendLine()
    appendLine("Place name: ${name.trim()}")
    if (address.isNotBlank()) {
        appendLine("Address: ${address.trim()}")
    }
    mapsPlaceId?.trim()?.takeIf { it.isNotEmpty() }?.let { placeId ->
        appendLine("Google Maps place id: $placeId")
    }
    if (latitude != null && longitude != null) {
        appendLine("Coordinates: $latitude, $longitude")
    }
}.trim()
