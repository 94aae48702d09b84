package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the profile to just the google_linked bool; a missing profile counts as not linked.
 * Maps `me` rows to "Google linked" booleans.
 */
class GoogleLinkedFlow(private val flow: Flow<MeDto?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null row or a flag that isn't true gives false.
        flow.collect(Collector<MeDto?>(collector))
    }

    /**
     * Any value that is not a MeDto, including null, is cast to null and so emits false, whatever
     * T is.
     */
    class Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            collector.emit((value as? MeDto)?.google_linked == true)
        }
    }
}
