/*
 * Presents a Preferences flow as a Boolean flow for the places setting. Each collect runs the
 * upstream once and emits one flag per snapshot through ShowGooglePlacesCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowGooglePlacesFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowGooglePlacesCollector(collector))
    }
}
