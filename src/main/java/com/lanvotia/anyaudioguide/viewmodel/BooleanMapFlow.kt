/*
 * Adapts a Boolean flow by wrapping each downstream collector.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanMapFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new collection of source.
        source.collect(BooleanMapCollector(collector))
    }
}
