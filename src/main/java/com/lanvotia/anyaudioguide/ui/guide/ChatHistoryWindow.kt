/*
 * Trims chat history to its newest entries and decides when to offer loading older ones.
 */
package com.lanvotia.anyaudioguide.ui.guide

fun <T> takeChatWindow(all: List<T>, limit: Int): List<T> = all.takeLast(limit.coerceAtLeast(0))

fun shouldOfferLoadOlderChat(windowedSize: Int, localTurnCount: Int, windowLimit: Int): Boolean {
    if (localTurnCount <= 0) return false
    if (windowedSize < localTurnCount) return true
    // Nothing is hidden locally, but a full window suggests older turns may exist.
    return localTurnCount >= windowLimit
}
