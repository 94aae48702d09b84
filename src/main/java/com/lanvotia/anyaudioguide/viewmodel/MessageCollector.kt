/*
 * Copies each non-null repository message into the view model's message state, then clears it in
 * the repository. Null emissions are ignored.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(msg: String?) {
        if (msg != null) {
            viewModel._message.value = msg
            viewModel.interviewRepository.clearMessage()
        }
    }
}
