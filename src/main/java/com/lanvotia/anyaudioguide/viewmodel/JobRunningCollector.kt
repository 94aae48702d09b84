/*
 * When a job stops running, this drains the view model's turn queue. The hands-free waiting policy
 * then decides whether to clear the active turn placeholder.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.pipeline.HandsFreeWaitingPolicy
import kotlinx.coroutines.flow.FlowCollector

internal class JobRunningCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(running: Boolean) {
        // An emission of true does nothing.
        if (!running) {
            val drained = viewModel.drainTurnQueue()
            // The decision uses both the current pipeline state and the value returned by the
            // drain.
            if (HandsFreeWaitingPolicy.shouldClearActivePlaceholderAfterJobEnd(
                    viewModel.guideRepository.pipelineState.value,
                    drained,
                )
            ) {
                viewModel.clearActiveTurnPlaceholder()
            }
        }
    }
}
