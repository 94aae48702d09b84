/*
 * Forwards each Unit emission from the collected flow to the view model's
 * endInterviewForegroundSession, and does nothing else.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlin.Unit

import kotlinx.coroutines.flow.FlowCollector

internal class EndSessionCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.endInterviewForegroundSession()
    }
}
