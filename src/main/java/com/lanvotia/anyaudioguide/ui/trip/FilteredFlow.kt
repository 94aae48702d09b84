package com.lanvotia.anyaudioguide.ui.trip

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that keeps only the `false` values of [source]. */
class FilteredFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect runs source again, wrapping only this collector.
        source.collect(FilteredFlowCollector(collector))
    }
}
