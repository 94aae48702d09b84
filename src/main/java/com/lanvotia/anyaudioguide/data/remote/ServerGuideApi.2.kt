package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.audioCaptureContentType
import com.lanvotia.anyaudioguide.audio.SpeechAacEncoder
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.TranscriptionResponse
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.readBytes

@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val http: AuthorizedHttp,
    private val auth: AuthRepository,
    private val logger: AppLogger,
    private val speechAacEncoder: SpeechAacEncoder,
) : GuideApi {
    override suspend fun transcribe(
        audioFile: File,
        placeNamePrompt: String,
        runId: String,
        sherpaText: String?,
    ): String {
        ensureSignedIn()
        logger.onApiRequest("guide/transcribe")
        val root = auth.apiRoot()
        val encoded = speechAacEncoder.encodeForUpload(audioFile)
        // A null from the encoder means no encoded copy exists, so the raw capture file is
        // uploaded instead.
        val uploadFile = encoded ?: audioFile
        try {
            val formData = formData {
                append(
                    "file",
                    uploadFile.readBytes(),
                    Headers.build {
                        append(HttpHeaders.ContentType,
                            uploadFile.audioCaptureContentType(),
                        )
                        append(HttpHeaders.ContentDisposition,
                            "filename=\"${uploadFile.name}\"")
                    },
                )
                // Blank hint text is omitted from the form rather than sent as an empty field.
                if (!sherpaText.isNullOrBlank()) {
                    append("sherpa_text", sherpaText.trim())
                }
            }
            // The root is joined without a separator, so apiRoot() must end with a slash.
            val response = http.post("${root}v1/guide/transcribe") {
                    setBody(MultiPartFormDataContent(formData))
                }
            when (response.status) {
                HttpStatusCode.OK -> {
                    val text = response.body<TranscriptionResponse>().text.trim()
                    // A 200 with a blank transcript is still treated as a failure and carries
                    // status 200.
                    if (text.isBlank()) {
                        throw ApiException(
                            response.status.value,
                            context.getString(R.string.api_empty_transcription),
                        )
                    }
                    return text
                }

                HttpStatusCode.TooManyRequests -> rateLimited("guide/transcribe", response, runId)
                HttpStatusCode.Unauthorized -> throw ApiException(
                    response.status.value,
                    context.getString(R.string.api_session_expired),
                )
                else -> throw ApiException(
                    response.status.value,
                    formatApiError(context.getString(R.string.api_step_transcription), response),
                    response.status.value >= 500,
                    response.status.value == 400,
                )
            }
        } finally {
            // Only the encoded copy is deleted, on success or any exception; the caller's original
            // audioFile is always left in place.
            encoded?.delete()
        }
    }

    companion object {
        /** IANA zone id + current instant in that zone. */
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            // The offset is kept in the string so the local time stays unambiguous.
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }

}
