/*
 * Forces a destinations refresh at the given location. A null location skips the refresh and
 * returns at once.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.location.DeviceLocation

internal suspend fun browseRefresh(
    loc: DeviceLocation?,
    repository: DestinationsRepository,
) {
    loc?.let { repository.refreshIfNeeded(it.latitude, it.longitude, force = true) }
}
