/*
 * Turns a stream of profile values into a Boolean stream saying whether a Facebook account is
 * linked.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FacebookLinkedFlow(private val upstream: Flow<MeDto?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection subscribes to the upstream afresh and converts every value as it
        // arrives.
        upstream.collect(FacebookLinkedFlowCollector<MeDto>(collector))
    }
}
