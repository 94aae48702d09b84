package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto

/** Row in the Quick Start nearby list (nearby place, region, or city). */
internal data class QuickStartNearbyItem(
    val key: String,
    val name: String,
    val subtitle: String,
    val distanceM: Int?,
    val nearby: TourMapApi.NearbyPlace? = null,
    val destination: BrowseDestinationDto? = null,
)
