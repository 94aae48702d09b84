package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Singleton
class TripMessageSync @Inject constructor(
    private val json: Json,
) {

    // Decodes a server message from a JSON element and stores it for the given trip.
    suspend fun upsertFromJsonElement(localTripId: Long, messageData: JsonElement): UpsertedServerMessage {
        // Decoding runs before the upsert, so a malformed element throws a serialization exception
        // and nothing is stored.
        val dto = json.decodeFromJsonElement(ServerMessageDto.serializer(), messageData)
        val id = upsertServerMessage(localTripId, dto, null)
        // The decoded DTO is returned with the id, so callers need not decode it again.
        return UpsertedServerMessage(id, dto)
    }

    companion object

}
