/*
 * Retries the last user turn after a guide service error by removing the errored turn, then
 * resending the latest self-sent user text with the active trip id and current stop.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem

class ResendAfterServiceErrorAction(
    private val msgs: List<ChatMessageItem>,
    private val model: GuideViewModel,
    private val last: ChatMessageItem
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A failed delete of the errored turn does not stop the resend.
        runCatching { model.tripRepository.deleteTurn(last.id) }
        // This is null when no self-sent user message exists, and the resend is still issued with
        // that null.
        val userMsg = msgs.lastOrNull { it.role == "user" && it.isFromSelf }?.text
        val trip = model._activeTrip.value
        // Takes the first stop marked CURRENT, or null if there is none.
        val currentPlaceId = model._stops.value.firstOrNull { it.status == "CURRENT" }?.id
        model.guideRepository.resendLastUserTurn(userMsg, trip?.id, currentPlaceId)
    }
}
