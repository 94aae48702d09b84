package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.GuideTurnJsonRequest
import com.lanvotia.anyaudioguide.data.remote.dto.UserLocationDto
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.content.PartData
import io.ktor.http.content.TextContent
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json

@Singleton
class ServerGuideApi @Inject constructor(
    private val json: Json,
) : GuideApi {

    companion object {
        // Device time zone id and the current local time as an ISO offset date-time.
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            // The zone id stays stable across daylight-saving changes, while the offset in the
            // time string reflects the current rule.
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }

    private fun FormBuilder.generateGuideFormData(
        serverTripId: Long,
        contextPacket: ContextPacket,
        language: String,
        style: GuideStylePrefs,
        voice: String,
        synthesizeAudio: Boolean,
        speechSpeed: Double,
        timezone: String,
        localTime: String,
        loc: UserLocationDto?,
        majorMoveKm: Double?,
        clientTurnId: String?,
        imageFile: File,
    ) {
        append("trip_id", serverTripId.toString())
        append("text", contextPacket.userMessage)
        append("language", language)
        append("style_length", style.length.toString())
        append("style_fun_factor", style.funFactor.toString())
        append("style_history_depth", style.historyDepth.toString())
        append("style_affirmation", style.affirmation.toString())
        append("voice", voice)
        append("synthesize_audio", synthesizeAudio.toString())
        append("speech_speed", speechSpeed.toString())
        append("timezone", timezone)
        append("local_time", localTime)
        loc?.let { dto ->
            append("latitude", dto.latitude.toString())
            append("longitude", dto.longitude.toString())
            // Accuracy is sent only together with a location, and is narrowed to Float first.
            dto.accuracy_meters?.let { append("accuracy_meters", it.toFloat().toString()) }
        }
        // A null major move leaves out major_move_km.
        majorMoveKm?.let { append("major_move_km", it.toString()) }
        // A null or blank client turn id leaves the field out entirely rather than sending an
        // empty value.
        clientTurnId?.takeIf { it.isNotBlank() }?.let { append("client_turn_id", it) }
        // The MIME type and file name come from sniffing the file, not from its path, so the part
        // headers match the bytes sent.
        val sniffed = ImageUploadSniff.sniffFile(imageFile)
        // The image part declares the file's byte length up front, and the lambda opens a new
        // stream from the file each time the part body is read. The file must still exist when the
        // request is sent.
        appendInput("image", generateGuideHeaders(sniffed.mime, sniffed.filename), imageFile.length()) { generateGuideImageSource(imageFile) }
    }

    private fun generateGuideHeaders(mime: String, filename: String): Headers = Headers.build {
        append(HttpHeaders.ContentType, mime)
        append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
    }

    private fun generateGuideImageSource(imageFile: File) = imageFile.inputStream().asSource().buffered()

    private fun generateGuidePostFormData(formData: List<PartData>, post: HttpRequestBuilder) {
        val body = MultiPartFormDataContent(formData)
        post.setBody(body)
    }

    private fun generateGuideJsonBody(body: GuideTurnJsonRequest, post: HttpRequestBuilder) {
        val encoded = json.encodeToString(GuideTurnJsonRequest.serializer(), body)
        val payload = TextContent(encoded, ContentType.Application.Json)
        post.setBody(payload)
    }
}
