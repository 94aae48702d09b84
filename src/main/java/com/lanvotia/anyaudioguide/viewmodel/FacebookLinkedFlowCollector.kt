/*
 * Converts each profile value into a Boolean and passes it on to the wrapped collector.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto

import kotlinx.coroutines.flow.FlowCollector

class FacebookLinkedFlowCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        // A null profile, or any flag value other than true, emits false.
        val dto = value as MeDto?
        collector.emit(dto?.facebook_linked == true)
    }
}
