/*
 * Wraps the view model's interview audio seek as a (String, Long) callback that takes a path, then
 * a position in milliseconds.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class SeekInterviewAudioAction(
    private val viewModel: CreateTourViewModel
) : (String, Long) -> Unit {
    override fun invoke(path: String, positionMs: Long) =
        viewModel.seekInterviewAudio(path, positionMs)
}
