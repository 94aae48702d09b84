/*
 * When a turn stops running, drains the turn queue. Only if drainTurnQueue returns false does it
 * try auto-recording.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TurnRunningCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(running: Boolean) {
        // Because of short-circuit evaluation, a true emission calls neither method.
        if (!running && !viewModel.drainTurnQueue()) {
            viewModel.maybeStartAutoRecording()
        }
    }
}
