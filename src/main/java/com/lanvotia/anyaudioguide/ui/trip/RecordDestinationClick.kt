package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto

// Records a click on a browse destination.
internal suspend fun recordDestinationClick(
    repository: DestinationsRepository,
    item: BrowseDestinationDto,
) {
    // Failures from recordClick reach the caller; nothing here catches them.
    repository.recordClick(item)
}
