package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewIntroRequest
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripAddressDto
import com.lanvotia.anyaudioguide.data.remote.dto.lastOpenedAtMs
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.data.remote.dto.updatedAtMs
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val json: Json
) {

    // Request body for the interview intro POST: the intro sent as JSON text content.
    private fun HttpRequestBuilder.setInterviewIntroBody(text: String, durationMs: Long?) {
        val payload = InterviewIntroRequest(text, durationMs)
        setBody(
            TextContent(
                json.encodeToString(InterviewIntroRequest.serializer(), payload),
                ContentType.Application.Json
            )
        )
    }

    /**
     * Copies both server timestamps onto the local trip, updated-at first and then last-opened-at.
     */
    private suspend fun applyServerUpdatedAt(localTripId: Long, remote: ServerTripDto) {
        tripRepository.applyServerUpdatedAt(localTripId, remote.updatedAtMs())
        tripRepository.applyLastOpenedAt(localTripId, remote.lastOpenedAtMs())
    }

    private suspend fun applyRemoteGraphic(localTripId: Long, remote: ServerTripDto) {
        // The public id is derived from the graphic URL rather than read from a field of the
        // response.
        tripDao.updateGraphicMeta(
            id = localTripId,
            graphicId = remote.graphic_id,
            graphicPublicId = graphicPublicIdFromUrl(remote.graphic_url),
            graphicName = remote.graphic_name,
            graphicDescription = remote.graphic_description
        )
    }

    // The hash covers the plan payload together with the trip's current addresses.
    private suspend fun planSyncHash(localTripId: Long, payloadJson: String): String {
        val addresses = tripRepository.getAddresses(localTripId)
        val addressesJson = json.encodeToString(
            ListSerializer(TripAddressDto.serializer()),
            addresses.map { it.toDto() }
        )
        // Any change to the addresses, including their order as returned by the repository,
        // changes the hash even when the plan payload is identical. The newline and label keep the
        // two parts apart in the hashed text.
        return payloadSha256("$payloadJson\naddresses=$addressesJson")
    }

    private fun dateForUpsert(raw: String?): String? {
        return TourDateFormats.normalizeIsoLocalDate(raw)
    }

    private fun payloadSha256(payloadJson: String): String {
        // Encoding as UTF-8 keeps the hash independent of the platform's default charset.
        val bytes = MessageDigest.getInstance("SHA-256").digest(payloadJson.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits (a negative byte such as -1 prints as "ff"),
        // so a SHA-256 digest always yields 64 characters.
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    companion object {
    }

    @Serializable
    private data class ErrorBody(val error: String = "error")

    @Serializable
    private data class TripBansResponse(
        val bans: List<TripBanRow> = emptyList()
    )
}
