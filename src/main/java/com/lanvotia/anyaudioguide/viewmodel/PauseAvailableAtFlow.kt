/*
 * Re-emits each upstream profile's pause_available_at value one for one, with nothing buffered, so
 * upstream runs only while the caller collects.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PauseAvailableAtFlow(private val flow: Flow<MeDto?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(Collector<MeDto?>(collector))
    }

    class Collector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // An absent profile fails the safe cast and emits null.
            collector.emit((value as? MeDto)?.pause_available_at)
        }
    }
}
