/*
 * A (Long) -> Unit callback that passes each given message id straight to the view model's
 * cancelQueuedMessage.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

private class CancelQueuedMessageAction(
    private val viewModel: GuideViewModel,
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        viewModel.cancelQueuedMessage(messageId)
    }
}
