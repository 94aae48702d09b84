/*
 * Turns each upstream profile into a loaded flag, one emission per upstream value, with upstream
 * collected only while the caller collects.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** True whenever a profile is present. */
class ProfileLoadedFlow(private val flow: Flow<MeDto?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector<MeDto?>(collector))
    }

    class Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // An upstream null fails the safe cast and emits false.
            collector.emit((value as? MeDto) != null)
        }
    }
}
