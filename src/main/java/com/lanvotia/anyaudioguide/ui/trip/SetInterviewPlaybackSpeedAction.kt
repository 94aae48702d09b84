/*
 * Forwards a chosen interview playback speed to the view model as a (Float) -> Unit callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class SetInterviewPlaybackSpeedAction(
    private val viewModel: CreateTourViewModel
) : (Float) -> Unit {
    override fun invoke(speed: Float) = viewModel.setInterviewPlaybackSpeed(speed)
}
