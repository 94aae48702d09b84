/*
 * Pairs a server message DTO with its Long turn id.
 */
package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto

data class UpsertedServerMessage(
    val turnId: Long,
    val message: ServerMessageDto,
)
