/*
 * On each speech-finished signal, marks guide speech finished on the view model and then tries to
 * start auto-recording, in that order.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlin.Unit

import kotlinx.coroutines.flow.FlowCollector

internal class SpeechFinishedCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.onGuideSpeechFinished()
        viewModel.maybeStartAutoRecording()
    }
}
