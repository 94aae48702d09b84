/*
 * Presents a Preferences flow as a Boolean flow for the delete-audio setting. Each collection goes
 * to the upstream through a fresh ShowDeleteAudioCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowDeleteAudioFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowDeleteAudioCollector(collector))
    }
}
