/*
 * Saves an address line, coordinates and optional Maps place id onto one stop inside a synced plan
 * mutation. It then reloads stops, candidate places and addresses, so pins resolved through
 * addresses see the new values.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal suspend fun TourMapViewModel.setStopAddressAndRefresh(
    stopId: Long,
    addressLine: String,
    latitude: Double,
    longitude: Double,
    mapsPlaceId: String?,
) {
    tripSync.mutatePlanAndSync(tripId) {
        tripRepository.setPlaceAddress(
            tripId,
            stopId,
            addressLine,
            latitude,
            longitude,
            mapsPlaceId,
        )
    }
    _stops.value = tripRepository.getStopPlaces(tripId)
    _pois.value = tripRepository.getCandidatePlaces(tripId)
    _addresses.value = tripRepository.getAddresses(tripId)
}
