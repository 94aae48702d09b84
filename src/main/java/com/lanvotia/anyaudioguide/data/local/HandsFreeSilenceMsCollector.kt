/*
 * Turns each Preferences snapshot into one hands-free silence duration in milliseconds. The stored
 * text is parsed as a Long and passed through the repository's normalizing step before it goes
 * downstream.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HandsFreeSilenceMsCollector<T>(private val downstream: FlowCollector<Long>) :
    FlowCollector<T>
{
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Missing or unparsable values fall back to 4000 ms before normalizing.
        downstream.emit(
            AppSettingsRepository.normalizeHandsFreeSilenceMs(
                preferences[AppSettingsRepository.KEY_HANDS_FREE_SILENCE_MS]
                    ?.toLongOrNull() ?: 4000L
            )
        )
    }
}
