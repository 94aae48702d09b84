/*
 * Drops every true value and passes each false one on to the wrapped downstream collector.
 */
package com.lanvotia.anyaudioguide.ui.trip

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only `false` values to [downstream]. */
class FilteredFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (!value) downstream.emit(value) }
}
