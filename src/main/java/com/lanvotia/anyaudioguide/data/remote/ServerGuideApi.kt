/*
 * Implements GuideApi against the remote server over authorized HTTP: speech transcription, guide
 * turns, interview turns, speech synthesis, audio regeneration, media download and message-audio
 * lookup. Each public call first fetches a bearer token through ensureSignedIn, maps the local
 * trip id to a server id through TripSync where a trip is involved, and then sends a JSON or
 * multipart body. Status codes are turned into ApiException in a shared way. A 429 goes to
 * rateLimited, which parses quota fields, and a 401 gives the session-expired message. Other
 * failures go through formatApiError, with retryable set for 5xx and, in several calls,
 * invalidRequest set for 400. AppSettingsRepository supplies language, style, voice and playback
 * speed, and it also stores the last guide-turn GPS per trip, which generateGuide reads before a
 * request and writes after a successful one.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.SpeechAacEncoder
import com.lanvotia.anyaudioguide.audio.audioCaptureContentType
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.GuideSpeechRequest
import com.lanvotia.anyaudioguide.data.remote.dto.GuideStyleRequestDto
import com.lanvotia.anyaudioguide.data.remote.dto.GuideTurnJsonRequest
import com.lanvotia.anyaudioguide.data.remote.dto.GuideTurnRequestDto
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import com.lanvotia.anyaudioguide.data.remote.dto.RegenerateMessageAudioRequest
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TranscriptionResponse
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.data.remote.dto.UserLocationDto
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.pipeline.isBudgetExceededMessage
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileOutputStream
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.math.round
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Hilt keeps one instance for the app. The class has no mutable fields of its own, so per-trip
 * state lives only in AppSettingsRepository and TripSync.
 */
@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val appSettings: AppSettingsRepository,
    private val tripSync: TripSync,
    private val locationTracker: LocationTracker,
    private val json: Json,
    private val log: AppLogger,
    private val speechAacEncoder: SpeechAacEncoder,
) : GuideApi {
    companion object {
        /**
         * This is the same 512-byte floor that synthesizeSpeech and downloadMediaByPublicId
         * compare against as literals.
         */
        private const val MIN_TTS_BYTES = 512L

        // Returns the device's time zone id and the current time as an ISO offset date-time.
        fun deviceTimeContext(): Pair<String, String> {
            // Both values come from the same zone, so the id and the offset in the time string
            // always agree, e.g. "Europe/Paris" paired with a time ending in +01:00 or +02:00.
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }

    override suspend fun generateTurn(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String?,
        imageFile: File?,
        mediaId: Long?,
        clientTurnId: String?,
        synthesizeAudio: Boolean,
    ): GuideResponseDto {
        // Passes every argument unchanged to the GuideApi default implementation, so this override
        // adds no behaviour of its own.
        return super.generateTurn(tripId, contextPacket, runId, imageFile, mediaId, clientTurnId, synthesizeAudio)
    }

    /**
     * Reads a cached flag without any network call, so it can be true while ensureSignedIn would
     * still fail.
     */
    override val isSignedIn: Boolean get() = auth.signedInCached.value

    override suspend fun transcribe(
        audioFile: File,
        placeNamePrompt: String,
        runId: String?,
        sherpaText: String?,
    ): String {
        // Runs before encoding so that a signed-out user fails without any audio work being done.
        ensureSignedIn()
        log.onApiRequest("guide/transcribe")
        val root = auth.apiRoot()
        // A null result means the original capture file is uploaded as-is. A non-null result is a
        // temporary file owned by this call and is removed in the finally block.
        val encoded = speechAacEncoder.encodeForUpload(audioFile)
        val uploadFile = encoded ?: audioFile
        try {
            // The multipart body has a "file" part, whose content type is derived from the file
            // actually uploaded, and an optional "sherpa_text" part.
            val formData = formData {
                append(
                    "file",
                    uploadFile.readBytes(),
                    Headers.build {
                        append(HttpHeaders.ContentType,
                            audioCaptureContentType(uploadFile),
                        )
                        append(HttpHeaders.ContentDisposition,
                            "filename=\"${uploadFile.name}\"")
                    },
                )
                // A null or blank local transcript is left out entirely, and a non-blank one is
                // sent trimmed.
                if (!sherpaText.isNullOrBlank()) {
                    append("sherpa_text", sherpaText.trim())
                }
            }
            val response = authorizedHttp.post("${root}v1/guide/transcribe") {
                    setBody(MultiPartFormDataContent(formData))
                }
            when (response.status) {
                HttpStatusCode.OK -> {
                    val text = response.body<TranscriptionResponse>().text.trim()
                    // A 200 reply with only whitespace counts as a failure; the exception carries
                    // status 200 and the empty-transcription message.
                    if (text.isBlank()) {
                        throw ApiException(
                            response.status.value,
                            context.getString(R.string.api_empty_transcription),
                        )
                    }
                    return text
                }

                // rateLimited returns Nothing, so this branch always throws.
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
            // Runs on success and on every throw, so the encoded temporary file never outlives the
            // call.
            encoded?.delete()
        }
    }

    override suspend fun generateGuide(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String?,
        imageFile: File?,
        mediaId: Long?,
        clientTurnId: String?,
        synthesizeAudio: Boolean,
    ): GuideResponseDto {
        ensureSignedIn()
        // The server trip id must exist before the body is built, because both request shapes send
        // it as trip_id.
        val serverTripId = tripSync.ensureServerTripId(tripId)
        val language = appSettings.getGuideLanguage().code
        val style = appSettings.getGuideStyle()
        // Used only by the JSON branch; the multipart branch builds an equal style object inline.
        val styleV2 = GuideStyleRequestDto(style.length, style.funFactor, style.historyDepth, style.affirmation)
        val loc = contextPacket.userLocation
        // Distance since the last guide turn, reported only for moves of 50 km or more
        val majorMoveKm = loc?.let {
            // With no stored point for this trip there is no distance. Example: a last point 52 km
            // away gives 52.0, while 49.9 km gives null and the field is omitted.
            val last = appSettings.getLastGuideTurnGps(tripId) ?: return@let null
            val km = Geo.distanceMeters(last.first, last.second, it.latitude, it.longitude) / 1000.0
            if (km >= 50.0) km else null
        }
        val voice = appSettings.getTtsVoice()
        // Rounded and clamped playback speed; see localSpeechSpeed.
        val speechSpeed = localSpeechSpeed()
        val (userTimezone, userLocalTime) = deviceTimeContext()
        log.api(runId, "guide_turn_start", "serverTripId=$serverTripId hasImage=${imageFile != null} majorMoveKm=$majorMoveKm speechSpeed=$speechSpeed")
        val response =
            if (imageFile != null && imageFile.exists()) {
                // The limit is 15 × 1024 × 1024 = 15,728,640 bytes. Larger images fail before any
                // request with IllegalArgumentException rather than ApiException.
                if (imageFile.length() > 15L * 1024 * 1024) {
                    throw IllegalArgumentException(context.getString(R.string.api_image_too_large))
                }
                val url = "${auth.apiRoot()}v1/guide/turn"
                val formData = formData {
                    // The "request" part carries a GuideTurnRequestDto, whose field names differ
                    // from GuideTurnJsonRequest, serialized to a JSON string with its own JSON
                    // content type.
                    append("request", json.encodeToString(GuideTurnRequestDto.serializer(), GuideTurnRequestDto(
                        trip_id = serverTripId,
                        context_packet = contextPacket,
                        language = language,
                        style_v2 = GuideStyleRequestDto(style.length, style.funFactor, style.historyDepth, style.affirmation),
                        user_latitude = loc?.latitude,
                        user_longitude = loc?.longitude,
                        user_location_accuracy_meters = loc?.accuracy_meters?.toDouble(),
                        user_timezone = userTimezone,
                        user_local_time = userLocalTime,
                        previous_major_move_km = majorMoveKm,
                        voice = voice,
                        generate_tts = synthesizeAudio,
                        speech_speed = speechSpeed,
                        client_turn_id = clientTurnId
                    )), Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    })
                    // The whole image is read into memory and always labelled image/jpeg under its
                    // local file name.
                    append("image", imageFile.readBytes(), Headers.build {
                        append(HttpHeaders.ContentType, "image/jpeg")
                        append(HttpHeaders.ContentDisposition, "filename=\"${imageFile.name}\"")
                    })
                }
                authorizedHttp.post(url) {
                    setBody(MultiPartFormDataContent(formData))
                }
            } else {
                // Here accuracy_meters is passed as it is stored, while the multipart request
                // converts it to Double.
                val body = GuideTurnJsonRequest(
                    trip_id = serverTripId,
                    text = contextPacket.userMessage,
                    language = language,
                    style = styleV2,
                    latitude = loc?.latitude,
                    longitude = loc?.longitude,
                    accuracy_meters = loc?.accuracy_meters,
                    timezone = userTimezone,
                    local_time = userLocalTime,
                    major_move_km = majorMoveKm,
                    media_id = mediaId,
                    voice = voice,
                    synthesize_audio = synthesizeAudio,
                    speech_speed = speechSpeed,
                    client_turn_id = clientTurnId,
                )
                authorizedHttp.post("${auth.apiRoot()}v1/guide/turn") {
                    // JSON body (an image, if any, goes via multipart above)
                    contentType(ContentType.Application.Json)
                    // The DTO is handed to setBody as an object, so its serialization depends on
                    // the client's content negotiation rather than on the injected Json.
                    setBody(body)
                }
            }
        // Parsing comes first, so a failed turn throws before the GPS is saved, and the next
        // majorMoveKm is measured from the last successful turn.
        val parsed = parseGuideResponse(response, runId)
        // Nothing is stored without a location, so the previous point stays in place for the next
        // comparison.
        if (loc != null) appSettings.setLastGuideTurnGps(tripId, loc.latitude, loc.longitude)
        return parsed
    }

    /**
     * Builds a flat multipart form: each setting becomes its own text field, and the image is
     * attached by streaming with the MIME type and file name that ImageUploadSniff detects from
     * the file.
     */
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
        // Latitude and longitude are sent only when a location exists, and accuracy is sent only
        // when that location also has one.
        loc?.let { dto ->
            append("latitude", dto.latitude.toString())
            append("longitude", dto.longitude.toString())
            dto.accuracy_meters?.let { append("accuracy_meters", it.toString()) }
        }
        majorMoveKm?.let { append("major_move_km", it.toString()) }
        // Null and blank turn ids are both left out.
        clientTurnId?.takeIf { it.isNotBlank() }?.let { append("client_turn_id", it) }
        val sniffed = ImageUploadSniff.sniffFile(imageFile)
        // appendInput gets the file length up front and a lambda that opens a fresh source from
        // the file whenever the body is read.
        appendInput("image", generateGuideHeaders(sniffed.mime, sniffed.filename), imageFile.length()) { generateGuideImageSource(imageFile) }
    }

    /**
     * The ContentDisposition value puts the file name in quotes without escaping it.
     */
    private fun generateGuideHeaders(mime: String, filename: String): Headers = Headers.build {
        append(HttpHeaders.ContentType, mime)
        append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
    }

    /**
     * Wraps a new FileInputStream as a buffered kotlinx-io source.
     */
    private fun generateGuideImageSource(imageFile: File) = imageFile.inputStream().asSource().buffered()

    private fun generateGuidePostFormData(formData: List<PartData>, post: HttpRequestBuilder) {
        // Wraps the given parts in one multipart body on the supplied request builder.
        val body = MultiPartFormDataContent(formData)
        post.setBody(body)
    }

    private fun generateGuideJsonBody(body: GuideTurnJsonRequest, post: HttpRequestBuilder) {
        // Serializes with the injected Json and sets the result as text content, so the JSON
        // content type travels with the body itself.
        val encoded = json.encodeToString(GuideTurnJsonRequest.serializer(), body)
        val payload = TextContent(encoded, ContentType.Application.Json)
        post.setBody(payload)
    }

    /**
     * Guide API backed by the remote server.
     */
    override suspend fun generateInterviewTurn(
        tripId: Long,
        turns: List<TurnDto>,
        draft: TourDraftDto?,
        userAnswerCount: Int,
        isOpening: Boolean,
        isEditing: Boolean,
        runId: String?,
        synthesizeAudio: Boolean,
        mediaId: Long?,
        clientTurnId: String?,
    ): InterviewResponseDto {
        // Checks sign-in before the trip id lookup and any settings reads.
        ensureSignedIn()
        val serverTripId = tripSync.ensureServerTripId(tripId)
        val language = appSettings.getGuideLanguage().code
        // Sends only the newest user turn. With no user turn, for example on an opening turn, the
        // text is an empty string.
        val latest = turns.lastOrNull { it.role == "user" }?.text.orEmpty()
        // The location is read only when GPS is enabled in settings, and the tracker's current
        // value may itself be null.
        val location = if (appSettings.isGpsEnabled()) locationTracker.location.value else null
        val (timezone, localTime) = deviceTimeContext()
        val speechSpeed = localSpeechSpeed()
        // Every style axis is fixed at 0.5, and mode "interview" together with the opening and
        // editing flags tells this request apart from a normal guide turn on the same endpoint.
        val body = GuideTurnJsonRequest(
            trip_id = serverTripId,
            text = latest,
            language = language,
            style = GuideStyleRequestDto(0.5f, 0.5f, 0.5f, 0.5f),
            latitude = location?.latitude,
            longitude = location?.longitude,
            accuracy_meters = location?.accuracyMeters,
            timezone = timezone,
            local_time = localTime,
            media_id = mediaId,
            voice = appSettings.getTtsVoice(),
            synthesize_audio = synthesizeAudio,
            speech_speed = speechSpeed,
            mode = "interview",
            is_opening = isOpening,
            is_editing = isEditing,
            client_turn_id = clientTurnId,
        )
        log.api(runId, "guide_interview_start", "serverTripId=$serverTripId opening=$isOpening editing=$isEditing answers=$userAnswerCount speechSpeed=$speechSpeed clientTurnId=${clientTurnId.orEmpty()}")
        // The checks in also run in order: 429, then 401, then any other non-200. The body is
        // decoded only after all three pass.
        return authorizedHttp.post("${auth.apiRoot()}v1/guide/turn") {
            setBody(TextContent(json.encodeToString(GuideTurnJsonRequest.serializer(), body), ContentType.Application.Json))
        }.also {
            if (it.status == HttpStatusCode.TooManyRequests) rateLimited("guide/turn", it, runId)
            if (it.status == HttpStatusCode.Unauthorized) {
                throw ApiException(it.status.value, context.getString(R.string.api_session_expired))
            }
            if (it.status != HttpStatusCode.OK) {
                throw ApiException(
                    it.status.value,
                    formatApiError(context.getString(R.string.api_step_interview), it),
                    retryable = it.status.value >= 500,
                    invalidRequest = it.status.value == HttpStatusCode.BadRequest.value,
                )
            }
        }.body<InterviewResponseDto>()
    }

    override suspend fun synthesizeSpeech(
        text: String,
        outputFile: File,
        runId: String?,
        firstParagraph: Boolean,
        speed: Double?,
        voice: String?,
        preview: Boolean,
    ): File {
        // Checks sign-in before the voice and language settings are read.
        ensureSignedIn()
        // The voice argument is trimmed, and null or blank falls back to the voice in settings.
        // Example: "  " uses the settings voice.
        val body = GuideSpeechRequest(
            text,
            voice?.trim()?.ifEmpty { null } ?: appSettings.getTtsVoice(),
            appSettings.getGuideLanguage().code,
            firstParagraph,
            speed,
            preview,
        )
        // Parent directories are created before the request, so the later stream copy has a place
        // to write.
        outputFile.parentFile?.mkdirs()
        val response = authorizedHttp.post("${auth.apiRoot()}v1/guide/speech") {
            setBody(body)
        }
        // Success is exactly 200; any other 2xx falls into the generic error branch.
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
        // Streams the response into outputFile, replacing any earlier contents.
        response.bodyAsChannel().toInputStream().use { input ->
            outputFile.outputStream().use { input.copyTo(it) }
        }
        // Responses shorter than 512 bytes are treated as incomplete audio.
        if (outputFile.length() < 512L) {
            // The short file is removed so callers never keep partial audio. The exception keeps
            // status 200 and is marked retryable.
            outputFile.delete()
            throw ApiException(
                response.status.value,
                context.getString(R.string.api_speech_incomplete),
                true,
            )
        }
        return outputFile
    }

    private fun HttpRequestBuilder.synthesizeSpeechBody(request: GuideSpeechRequest) {
        // The local name json shadows the property only after this line, so the right-hand side
        // still uses the injected Json.
        val json = json.encodeToString(GuideSpeechRequest.serializer(), request)
        setBody(TextContent(json, ContentType.Application.Json))
    }

    override suspend fun regenerateMessageAudio(
        localTripId: Long,
        serverMessageId: Long,
        voice: String?,
        speechSpeed: Double?,
        repairMissing: Boolean,
    ) {
        ensureSignedIn()
        val tripId = tripSync.ensureServerTripId(localTripId)
        // A null voice or speed is passed through in the request rather than replaced with
        // settings values.
        val body = RegenerateMessageAudioRequest(voice, speechSpeed, repairMissing)
        val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$tripId/messages/$serverMessageId/regenerate-audio") {
            setBody(
                TextContent(
                    json.encodeToString(RegenerateMessageAudioRequest.serializer(), body),
                    ContentType.Application.Json,
                )
            )
        }
        when (response.status) {
            // Both 202 and 200 count as success, and no body is read.
            HttpStatusCode.Accepted, HttpStatusCode.OK -> return
            // There is no run id here, so the limit log has none.
            HttpStatusCode.TooManyRequests -> rateLimited("regenerate-audio", response, null)
            HttpStatusCode.Unauthorized -> throw ApiException(response.status.value, context.getString(R.string.api_session_expired))
            // A 403 gets its own message rather than going through formatApiError.
            HttpStatusCode.Forbidden -> throw ApiException(response.status.value, context.getString(R.string.api_regenerate_owner_only))
            else -> throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_regenerate_audio), response),
                response.status.value >= 500,
            )
        }
    }

    override suspend fun downloadMediaByPublicId(publicId: String, dest: File): File {
        ensureSignedIn()
        // The id is trimmed, and an empty result throws IllegalArgumentException before any
        // network call.
        val q = publicId.trim()
        require(q.isNotEmpty()) { "publicId required" }
        val response = authorizedHttp.get("${auth.apiRoot()}v1/media/by-public/$q")
        // Every non-200 status, including 401 and 429, goes through formatApiError; 5xx is the
        // only case marked retryable.
        if (response.status != HttpStatusCode.OK) {
            throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_media_download), response),
                response.status.value >= 500,
            )
        }
        dest.parentFile?.mkdirs()
        // The body is copied into dest, replacing any earlier contents; both streams close even if
        // the copy throws.
        val input = response.bodyAsChannel().toInputStream()
        input.use { stream ->
            FileOutputStream(dest).use { output ->
                stream.copyTo(output)
            }
        }
        // Files under 512 bytes are treated as a broken download.
        if (dest.length() < 512) {
            // The broken file is removed and a retryable error is raised, with status 200 kept.
            dest.delete()
            throw ApiException(
                response.status.value,
                context.getString(R.string.api_media_download_incomplete),
                true,
            )
        }
        return dest
    }

    override suspend fun fetchMessageAudio(serverTripId: Long, serverMessageId: Long): MessageAudioResponse {
        ensureSignedIn()
        val response = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverTripId/messages/$serverMessageId/audio")
        // A 429 here is not passed to rateLimited, so it yields a plain ApiException without quota
        // fields.
        when (response.status) {
            HttpStatusCode.OK -> Unit
            HttpStatusCode.Unauthorized -> throw ApiException(
                response.status.value,
                context.getString(R.string.api_session_expired),
            )
            else -> throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_message_audio), response),
                response.status.value >= 500,
            )
        }
        // Decodes the JSON body into MessageAudioResponse only after the status check has passed.
        return response.call.body()
    }

    /**
     * Serves both request shapes of generateGuide. On 200 it logs the returned guide type and
     * invalid flag before handing back the DTO.
     */
    private suspend fun parseGuideResponse(response: HttpResponse, runId: String?): GuideResponseDto =
        when (response.status) {
            HttpStatusCode.OK -> response.body<GuideResponseDto>().also { dto ->
                log.api(
                    runId,
                    "guide_turn_ok",
                    "type=${dto.guide_type} invalid=${dto.invalid_request}",
                )
            }
            // Always throws, so this when has a value only on 200.
            HttpStatusCode.TooManyRequests -> rateLimited("guide/turn", response, runId)
            HttpStatusCode.Unauthorized -> {
                throw ApiException(
                    statusCode = response.status.value,
                    message = context.getString(R.string.api_session_expired),
                )
            }
            else -> {
                // 5xx errors are retryable and exactly 400 is marked as an invalid request,
                // matching transcribe.
                throw ApiException(
                    statusCode = response.status.value,
                    message = formatApiError(
                        context.getString(R.string.api_step_guide_turn),
                        response,
                    ),
                    retryable = response.status.value >= 500,
                    invalidRequest = response.status.value == 400,
                )
            }
        }

    /**
     * Fetches the bearer access token so the user is known to be signed in;
     * any failure is passed on to the caller.
     */
    private suspend fun ensureSignedIn() {
        // The token value is discarded; only a throw from the call has any effect.
        auth.bearerAccessToken()
    }

    /**
     * Always throws. The body is read once, and a failed read becomes "". The same text feeds both
     * the error detail and the quota fields, which are found by regex anywhere in the body, with
     * the first match winning. Example: {"error":"x","can_upgrade":true,"reset_in_seconds":3600}
     * gives canUpgrade true and resetInSeconds 3600.
     */
    private suspend fun rateLimited(step: String, response: HttpResponse, runId: String?): Nothing {
        val body = runCatching { response.bodyAsText() }.getOrDefault("").trim()
        val detail = extractErrorDetailFromBody(body, response.status.value)
        val budget = isBudgetExceededMessage(detail)
        // The optional limit fields are read from the raw error body.
        val canUpgrade = Regex("""\"can_upgrade\"\s*:\s*(true|false)""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.toBooleanStrictOrNull()
        // Negative numbers are accepted, and a value too large for Long yields null.
        val resetInSeconds = Regex("""\"reset_in_seconds\"\s*:\s*(-?\d+)""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
        // The string patterns accept backslash escapes inside quotes but unescape only \".
        // billingPeriod is returned with its escapes untouched.
        val resetIn = Regex("""\"reset_in\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
        val billingPeriod = Regex("""\"billing_period\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
        val billingPeriodLabel = Regex("""\"billing_period_label\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
        val yearlyResetIn = Regex("""\"yearly_reset_in\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
        // Logs budget and non-budget limits under different event names.
        log.api(
            runId,
            if (budget) "budget_exceeded" else "rate_or_budget_limit",
            "step=$step detail=$detail can_upgrade=$canUpgrade reset_in=$resetIn billing=$billingPeriod",
        )
        // The message is chosen in order: a budget detail that mentions aether_allowance_exceeded,
        // then any other budget detail, then the localized text for a blank detail, and otherwise
        // the detail itself. Only non-budget limits are retryable.
        throw ApiException(
            statusCode = response.status.value,
            message = when {
                budget && detail.contains("aether_allowance_exceeded") ->
                    "aether_allowance_exceeded"
                budget -> "daily_ai_budget_exceeded"
                detail.isBlank() -> context.getString(R.string.api_too_many_requests)
                else -> detail
            },
            retryable = !budget,
            budgetExceeded = budget,
            budgetCanUpgrade = canUpgrade,
            budgetResetInSeconds = resetInSeconds,
            budgetResetIn = resetIn,
            billingPeriod = billingPeriod,
            billingPeriodLabel = billingPeriodLabel,
            yearlyResetIn = yearlyResetIn,
        )
    }

    private suspend fun extractErrorDetail(response: HttpResponse): String {
        // A failed body read counts as an empty body, which later yields the generic step message.
        val body = runCatching { response.bodyAsText() }.getOrDefault("").trim()
        return extractErrorDetailFromBody(body, response.status.value)
    }

    private suspend fun localSpeechSpeed(): Double {
        // Example: 1.234 → 123.4 → round 123 → 1.23. Out-of-range values are clamped, so 2.5
        // becomes 2.0 and 0.3 becomes 0.5.
        val s = appSettings.getPlaybackSpeed().toDouble()
        return (round(s * 100) / 100.0).coerceIn(0.5, 2.0)
    }

    private fun extractErrorDetailFromBody(body: String, status: Int): String {
        // An empty body gives an empty detail, which formatApiError replaces with its fallback
        // text.
        if (body.isEmpty()) return ""
        // An HTML page instead of JSON means a proxy or gateway answered.
        if (body.startsWith("<!") || body.contains("<html", ignoreCase = true)) {
            // The HTML check runs before the JSON search, so a gateway page never has its raw
            // markup shown; the message includes only the status.
            return context.getString(R.string.api_proxy_error, status)
        }
        // Take the JSON "error" string if present, otherwise the raw body.
        val detail = Regex("\"error\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
            ?.replace("\\n", " ")
            ?: body
        // The detail is capped at 300 characters. Example: {"error":"quota low"} gives "quota
        // low", while a plain-text body "oops" is returned as it is.
        return detail.take(300)
    }

    private suspend fun formatApiError(step: String, response: HttpResponse): String {
        // Any 5xx returns the shared service-trouble text without reading the body.
        if (response.status.value >= 500) {
            return GuideServiceUnavailable.serviceTrouble(context)
        }
        val detail = extractErrorDetail(response)
        return detail.ifEmpty {
            // The fallback names the step and status. Example: a 404 with an empty body gives the
            // api_step_failed text with the step label and 404.
            context.getString(R.string.api_step_failed, step, response.status.value)
        }
    }
}
