/*
 * Maps the current trip to its conversation stream: a null trip yields one empty list, otherwise
 * the repository's conversation flow for that trip's id.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class FlatMapLatestTransform(
    private val model: GuideViewModel
) : suspend (FlowCollector<List<Any?>>, TripEntity?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<List<Any?>>,
        it: TripEntity?
    ) {
        // emitAll suspends here, forwarding every list the chosen flow produces to the collector.
        collector.emitAll(
            if (it == null) flowOf(emptyList()) else model.tripRepository.observeConversation(it.id)
        )
    }
}
