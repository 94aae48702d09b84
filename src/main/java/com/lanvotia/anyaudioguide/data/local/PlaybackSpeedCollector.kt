/*
 * Turns each Preferences snapshot into a playback speed for a Float collector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSpeedCollector(
    private val collector: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to 1.0. Stored values are clamped, so 3.0 emits 2.0 and 0.25
        // emits 0.5.
        val speed = value[AppSettingsRepository.KEY_PLAYBACK_SPEED] ?: 1.0f
        collector.emit(speed.coerceIn(0.5f, 2.0f))
    }
}
