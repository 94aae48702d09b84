package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.GuideSpeechRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ServerGuideApi @Inject constructor(
    private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val appSettings: AppSettingsRepository,
) : GuideApi {

    companion object {
        // Zone id and current ISO offset date-time of the device.
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }

    override suspend fun synthesizeSpeech(
        text: String,
        outputFile: File,
        runId: String,
        firstParagraph: Boolean,
        speed: Double?,
        voice: String?,
        preview: Boolean,
    ): File {
        ensureSignedIn()
        // A null, empty or whitespace-only voice falls back to the saved TTS voice, so " " never
        // reaches the server.
        val body = GuideSpeechRequest(
            text,
            voice?.trim()?.ifEmpty { null } ?: appSettings.getTtsVoice(),
            appSettings.getGuideLanguage().code,
            firstParagraph,
            speed,
            preview,
        )
        // Parent directories must exist before outputStream() opens the file; the mkdirs result is
        // not checked.
        outputFile.parentFile?.mkdirs()
        val response = authorizedHttp.post("${auth.apiRoot()}v1/guide/speech") {
            setBody(body)
        }
        // Only 200 falls through to writing the file.
        when (response.status) {
            HttpStatusCode.OK -> Unit
            HttpStatusCode.TooManyRequests -> rateLimited("guide/speech", response, runId)
            HttpStatusCode.Unauthorized ->
                throw ApiException(401, context.getString(R.string.api_session_expired))
            else -> throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_speech), response),
                response.status.value >= 500,
                response.status.value == 400,
            )
        }
        // The body is copied to disk as a stream, and both streams are closed even if the copy
        // fails.
        response.bodyAsChannel().toInputStream().use { input ->
            outputFile.outputStream().use { input.copyTo(it) }
        }
        // Responses shorter than 512 bytes are treated as incomplete audio.
        if (outputFile.length() < 512L) {
            // The partial file is removed before throwing, so a retry never finds stale audio at
            // outputFile. The third argument is true here, in the same position the error branch
            // fills with status >= 500.
            outputFile.delete()
            throw ApiException(
                response.status.value,
                context.getString(R.string.api_speech_incomplete),
                true,
            )
        }
        return outputFile
    }
}
