/*
 * Exposes the view model's stop of interview audio playback as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class StopInterviewAudioAction(
    private val viewModel: CreateTourViewModel
) : () -> Unit {
    override fun invoke() = viewModel.stopInterviewAudio()
}
