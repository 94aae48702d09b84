/*
 * Builds a trip's chat stream. With no trip it clears the load-older flag and emits one empty
 * list. Otherwise it re-emits a windowed message list whenever the conversation, guides, place
 * mentions or window limit changes.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.shouldOfferLoadOlderChat
import com.lanvotia.anyaudioguide.ui.guide.takeChatWindow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<ChatMessageItem>>.emitTripChat(
    viewModel: GuideViewModel,
    trip: TripEntity?,
) {
    if (trip == null) {
        viewModel._canLoadOlderChat.value = false
        emitAll(flowOf(emptyList()))
        return
    }
    emitAll(
        combine(
            viewModel.tripRepository.observeConversation(trip.id),
            viewModel.tripRepository.observeGuides(trip.id),
            viewModel.tripRepository.observePlaceMentions(trip.id),
            viewModel._chatWindowLimit,
        ) { turns, guideEntities, mentions, windowLimit ->
            val selfId = viewModel.authRepository.currentUserId()
            // Each emission builds the full message list, reading the current user ID again, then
            // trims it to windowLimit. The load-older flag is set as a side effect by comparing
            // the windowed size with the raw turn count.
            takeChatWindow(viewModel.buildChatMessages(turns, guideEntities, mentions, selfId), windowLimit)
                .also { windowed ->
                    viewModel._canLoadOlderChat.value =
                        shouldOfferLoadOlderChat(windowed.size, turns.size, windowLimit)
                }
        },
    )
}
