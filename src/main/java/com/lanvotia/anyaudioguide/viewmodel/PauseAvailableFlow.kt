/*
 * Turns each upstream profile into a pause-available flag, emitted one for one as the caller
 * collects.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Default-available semantic: only an explicit false yields false. */
class PauseAvailableFlow(private val flow: Flow<MeDto?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector<MeDto?>(collector))
    }

    class Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // A missing profile and a profile whose pause_available is null both reach the
            // comparison as null, so each emits true.
            collector.emit((value as? MeDto)?.pause_available != false)
        }
    }
}
