/*
 * Presents a Boolean flow built from Preferences snapshots; each collect runs the upstream anew
 * and passes every snapshot through SpotifyLinkedCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpotifyLinkedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean>
{
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpotifyLinkedCollector<Preferences>(collector))
    }
}
