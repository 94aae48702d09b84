/*
 * Bridges a flow of MeDto values into ProfileHubViewModel by forwarding each one, in emission
 * order, to the model's applyMe.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.FlowCollector

private class MeCollector(
    private val model: ProfileHubViewModel,
) : FlowCollector<MeDto> {
    /**
     * Every emitted row goes straight to applyMe.
     */
    override suspend fun emit(value: MeDto) {
        model.applyMe(value)
    }
}
