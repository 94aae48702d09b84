package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the profile to just the paused bool; a missing profile counts as not paused. */
class PausedFlow(private val flow: Flow<MeDto?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector<MeDto?>(collector))
    }

    class Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // A null profile, or any value that is not a MeDto, makes the safe cast yield null, so
            // it emits false.
            collector.emit((value as? MeDto)?.paused == true)
        }
    }
}
