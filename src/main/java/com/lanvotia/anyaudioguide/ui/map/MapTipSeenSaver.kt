/*
 * Records in the settings repository that the map tips have been seen, under the key for
 * TipsPlace.Map; it must be called from a coroutine.
 */
package com.lanvotia.anyaudioguide.ui.map

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.seenKey

/** Marks the map section tips as seen. */
internal class MapTipSeenSaver(
    private val repository: AppSettingsRepository,
) {
    suspend operator fun invoke() {
        repository.setCoachFlag(TipsPlace.Map.seenKey())
    }
}
