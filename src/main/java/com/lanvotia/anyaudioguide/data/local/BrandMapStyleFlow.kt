/*
 * Presents a Preferences flow as a Boolean flow. Each collect call starts a fresh upstream
 * collection through a new BrandMapStyleCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrandMapStyleFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Values are not deduplicated, so a change to an unrelated preference emits the same flag
        // again.
        upstream.collect(BrandMapStyleCollector(collector))
    }
}
