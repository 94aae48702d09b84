/*
 * Exposes the view model's stop handler for interview recording as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class InterviewRecordStopAction(
    private val viewModel: CreateTourViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onInterviewRecordStop()
}
