/*
 * Wraps the view model's deletion of one interview message's audio as a (Long) -> Unit callback,
 * passing the message id through.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class DeleteInterviewMessageAudioAction(
    private val viewModel: CreateTourViewModel
) : (Long) -> Unit {
    override fun invoke(messageId: Long) = viewModel.deleteInterviewMessageAudio(messageId)
}
