/*
 * Exposes the preferred audio output as a Flow<String>; each collection subscribes to upstream and
 * converts every snapshot through PreferredAudioOutputCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferredAudioOutputFlow(private val upstream: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(PreferredAudioOutputCollector(collector))
  }
}
