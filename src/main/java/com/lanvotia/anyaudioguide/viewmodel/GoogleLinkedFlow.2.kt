package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps `me` rows to "Google linked" booleans. */
class GoogleLinkedFlow(
    private val source: Flow<MeDto?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null row or a flag that isn't true gives false.
        source.collect { me -> collector.emit(me?.google_linked == true) }
    }
}
