/*
 * Forces a destinations refresh at a location that must be non-null, passing force = true.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.location.DeviceLocation

internal suspend fun refreshNearDestinations(repository: DestinationsRepository, loc: DeviceLocation) {
    repository.refreshIfNeeded(loc.latitude, loc.longitude, force = true)
}
