/*
 * Forwards each emitted chat message list to the view model: it stores the list as the persisted
 * messages, then runs the two placeholder reconciles, the hands-free release and the tour playback
 * sync update, in that order.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessagesCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<List<ChatMessageItem>> {
    override suspend fun emit(value: List<ChatMessageItem>) {
        viewModel._persistedChatMessages.value = value
        viewModel.reconcileSendingPlaceholder(value)
        viewModel.reconcileUnderstandingPlaceholder(value)
        viewModel.releaseHandsFreeAfterOpeningReply(value)
        viewModel.tourPlaybackSync.onLocalMessagesUpdated()
    }
}
