package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem

/**
 * Идентификаторы локальных сообщений, чей серверный идентификатор
 * входит в набор ожидающих.
 */
internal fun pendingInterviewAudioTurnIds(
    messages: List<ChatMessageItem>,
    pendingServerIds: Set<Long>
): Set<Long> = messages.asSequence()
    .filter { message ->
        message.serverMessageId?.let { it in pendingServerIds } == true
    }
    .map { it.id }
    .toSet()
