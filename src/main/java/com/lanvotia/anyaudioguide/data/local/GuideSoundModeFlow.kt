/*
 * Turns each upstream preferences snapshot into a GuideSoundMode, emitting once per snapshot, so
 * changes to unrelated settings also emit again.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideSoundModeFlow(private val upstream: Flow<Preferences>) : Flow<GuideSoundMode> {
    override suspend fun collect(collector: FlowCollector<GuideSoundMode>) {
        // A missing key reaches fromPersisted as null, and that method decides which mode it maps
        // to.
        upstream.collect { preferences ->
            collector.emit(
                GuideSoundMode.fromPersisted(preferences[AppSettingsRepository.KEY_GUIDE_SOUND_MODE])
            )
        }
    }
}
