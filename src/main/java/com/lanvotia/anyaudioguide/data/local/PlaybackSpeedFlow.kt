/*
 * Presents a Preferences flow as a Float flow. Each collect runs the upstream once and emits,
 * through PlaybackSpeedCollector, a defaulted speed kept within 0.5 to 2.0.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSpeedFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(PlaybackSpeedCollector(collector))
    }
}
