/*
 * A no-argument callback that forwards each invocation to the view model's loadOlderChatMessages.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

private class LoadOlderChatMessagesAction(
    private val viewModel: GuideViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadOlderChatMessages()
    }
}
