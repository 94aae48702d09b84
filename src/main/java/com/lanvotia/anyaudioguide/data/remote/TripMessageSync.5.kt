package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class TripMessageSync @Inject constructor(
    private val tripSync: TripSync,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
) {

    companion object

    /**
     * Append a user message to the server. Photo uploads first, then POST text and or mediaId.
     * Persists the message locally on success and returns its local id with the server dto.
     */
    suspend fun postUserMessage(
        localTripId: Long,
        text: String,
        imageFile: File?,
        mediaId: Long?,
    ): UpsertedServerMessage {
        val serverTripId = tripSync.ensureServerTripId(localTripId)
        val trimmedText = text.trim()
        // A missing or zero-length file counts as no image, so it is dropped here instead of
        // failing the upload.
        val file = imageFile?.takeIf { it.exists() && it.length() > 0 }
        // A mediaId of zero or below counts as absent, the same rule applied again when choosing
        // the media id.
        if (trimmedText.isEmpty() && file == null && (mediaId == null || mediaId <= 0L)) {
            throw IllegalArgumentException("text or image required")
        }
        val uploadedMediaId = file?.let { uploadImage(serverTripId, it) }
        // A failed upload stops before the POST, so the message is never sent without its photo.
        if (file != null && uploadedMediaId == null) {
            throw ApiException(null, "Couldn't upload photo")
        }
        // A freshly uploaded photo takes precedence over a passed-in mediaId.
        val effectiveMediaId = uploadedMediaId ?: mediaId?.takeIf { it > 0 }
        // A message without a caption is sent with a placeholder text.
        val bodyText = trimmedText.ifBlank { "Photo" }
        val body = json.encodeToString(
            AppendTripMessageBody.serializer(),
            AppendTripMessageBody(
                text = bodyText,
                mediaId = effectiveMediaId,
            ),
        )
        val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverTripId/messages") {
            setBody(body)
        }
        // Both 201 and 200 count as success. Error bodies are cut to 200 characters.
        if (response.status != HttpStatusCode.Created && response.status != HttpStatusCode.OK) {
            throw ApiException(
                response.status.value,
                response.bodyAsText().take(200),
            )
        }
        val dto = response.body<ServerMessageDto>()
        // The local file path is stored only when a photo was uploaded in this call.
        val localId = upsertServerMessage(localTripId, dto, file?.absolutePath)
        return UpsertedServerMessage(localId, dto)
    }

}
