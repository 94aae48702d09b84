package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.GuideStyleRequestDto
import com.lanvotia.anyaudioguide.data.remote.dto.GuideTurnJsonRequest
import com.lanvotia.anyaudioguide.data.remote.dto.GuideTurnRequestDto
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.encodeToString
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val appSettings: AppSettingsRepository,
    private val tripSync: TripSync,
    private val log: AppLogger,
) : GuideApi {

    override suspend fun generateGuide(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String,
        imageFile: File?,
        mediaId: Long?,
        clientTurnId: String,
        synthesizeAudio: Boolean,
    ): GuideResponseDto {
        // Sign-in is checked before any trip sync or settings read, so an unsigned user makes no
        // server trip call.
        ensureSignedIn()
        val serverTripId = tripSync.ensureServerTripId(tripId)
        val language = appSettings.getGuideLanguage().code
        val style = appSettings.getGuideStyle()
        val styleV2 = GuideStyleRequestDto(style.length, style.funFactor, style.historyDepth, style.affirmation)
        val loc = contextPacket.userLocation
        // Distance since the last guide turn, reported only for moves of 50 km or more
        val majorMoveKm = loc?.let {
            // The first turn of a trip has no stored point, so no move is reported.
            val last = appSettings.getLastGuideTurnGps(tripId) ?: return@let null
            // Meters to kilometers: 72,500 m gives 72.5 km, which is reported; 49,999 m gives
            // 49.999 km, which is dropped.
            val km = Geo.distanceMeters(last.first, last.second, it.latitude, it.longitude) / 1000.0
            if (km >= 50.0) km else null
        }
        val voice = appSettings.getTtsVoice()
        val speechSpeed = localSpeechSpeed()
        val (userTimezone, userLocalTime) = deviceTimeContext()
        log.api(runId, "guide_turn_start", "serverTripId=$serverTripId hasImage=${imageFile != null} majorMoveKm=$majorMoveKm speechSpeed=$speechSpeed")
        val response =
            if (imageFile != null && imageFile.exists()) {
                // The limit is 15 × 1024 × 1024 = 15,728,640 bytes. It is checked before the whole
                // file is read into memory below.
                if (imageFile.length() > 15L * 1024 * 1024) {
                    throw IllegalArgumentException(context.getString(R.string.api_image_too_large))
                }
                val url = "${auth.apiRoot()}v1/guide/turn"
                val formData = formData {
                    // The multipart part carries the full context packet in snake_case fields. The
                    // JSON path below sends only the user message.
                    append("request", JSON.encodeToString(GuideTurnRequestDto(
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
                    // The part is always labelled JPEG, whatever the file holds.
                    append("image", imageFile.readBytes(), Headers.build {
                        append(HttpHeaders.ContentType, "image/jpeg")
                        append(HttpHeaders.ContentDisposition, "filename=\"${imageFile.name}\"")
                    })
                }
                authorizedHttp.post(url) {
                    setBody(MultiPartFormDataContent(formData))
                }
            } else {
                val body = GuideTurnJsonRequest(
                    tripId = serverTripId,
                    userMessage = contextPacket.userMessage,
                    language = language,
                    styleV2 = styleV2,
                    userLatitude = loc?.latitude,
                    userLongitude = loc?.longitude,
                    userLocationAccuracyMeters = loc?.accuracy_meters,
                    userTimezone = userTimezone,
                    userLocalTime = userLocalTime,
                    previousMajorMoveKm = majorMoveKm,
                    mediaId = mediaId,
                    voice = voice,
                    generateTts = synthesizeAudio,
                    speechSpeed = speechSpeed,
                    clientTurnId = clientTurnId,
                )
                authorizedHttp.post("${auth.apiRoot()}v1/guide/turn") {
                    // JSON body (an image, if any, goes via multipart above)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
        val parsed = parseGuideResponse(response, runId)
        // The last position is stored only after the response parses, so a failed request or parse
        // leaves the old point as the base for the next move distance.
        if (loc != null) appSettings.setLastGuideTurnGps(tripId, loc.latitude, loc.longitude)
        return parsed
    }

    companion object {
        // Device time zone id and local time as an ISO offset date-time
        fun deviceTimeContext(): Pair<String, String> {
            // The zone is read on every call, so a change to the device time zone shows up on the
            // next turn. The local time carries its offset, for example "+02:00".
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }
}
