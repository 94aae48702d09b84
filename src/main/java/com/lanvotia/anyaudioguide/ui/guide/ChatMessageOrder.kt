/*
 * Orders chat history by time with deterministic tie-breaks.
 */
package com.lanvotia.anyaudioguide.ui.guide

fun chatHistoryComparator(): Comparator<ChatMessageItem> =
    compareBy<ChatMessageItem> { it.createdAt }
        .thenBy { it.serverMessageId ?: Long.MAX_VALUE }
        .thenBy { it.id }

fun sortChatHistory(items: List<ChatMessageItem>): List<ChatMessageItem> =
    items.sortedWith(chatHistoryComparator())
