package com.lanvotia.anyaudioguide.domain.model

/** Coordinate pair formatted to five decimals, or null when either value is missing. */
fun formatTripLatLng(latitude: Double?, longitude: Double?): String? {
    if (latitude == null || longitude == null) return null
    // Formats with the default locale, so the decimal separator can be a comma, e.g. "48,85837,
    // 2,29448".
    return String.format("%.5f, %.5f", latitude, longitude)
}

/** Pick the first saved place title that uses one of this trip's addresses. */
fun firstPlaceNameUsingAddress(
    placeAddressIdsAndNames: List<Pair<Long?, String?>>,
    addressKeys: Set<Long>,
): String? {
    if (addressKeys.isEmpty()) return null
    // Only the first matching place counts: if its title is blank, the result is null even when a
    // later match has a title.
    return placeAddressIdsAndNames
        .firstOrNull { (addressId, _) -> addressId != null && addressId in addressKeys }
        ?.second
        ?.takeIf { it.isNotBlank() }
}

/** Address keys of a trip: the server id and the local id when positive. */
fun tripAddressKeys(serverAddressId: Long?, localId: Long?): Set<Long> =
    listOfNotNull(
        serverAddressId,
        localId?.takeIf { it > 0L },
    ).toSet()
