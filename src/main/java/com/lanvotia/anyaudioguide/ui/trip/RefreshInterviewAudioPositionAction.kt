/*
 * Exposes the view model's refresh of the interview audio position as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class RefreshInterviewAudioPositionAction(
    private val viewModel: CreateTourViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshInterviewAudioPosition()
}
