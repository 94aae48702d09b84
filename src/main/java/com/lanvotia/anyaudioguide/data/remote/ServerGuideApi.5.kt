package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.GuideStyleRequestDto
import com.lanvotia.anyaudioguide.data.remote.dto.GuideTurnJsonRequest
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Guide API backed by the remote server.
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
) : GuideApi {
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
        // Sign-in is checked first, before the trip is synced to get its server id.
        ensureSignedIn()
        val serverTripId = tripSync.ensureServerTripId(tripId)
        val language = appSettings.getGuideLanguage().code
        // Only the newest user turn's text is sent. If there is no user turn yet, this is an empty
        // string.
        val latest = turns.lastOrNull { it.role == "user" }?.text.orEmpty()
        // With GPS disabled in settings, lat, lng and accuracy are all sent as null, even if a fix
        // exists.
        val location = if (appSettings.isGpsEnabled()) locationTracker.location.value else null
        val (timezone, localTime) = deviceTimeContext()
        val speechSpeed = localSpeechSpeed()
        val body = GuideTurnJsonRequest(
            tripId = serverTripId,
            userText = latest,
            language = language,
            styleVector = GuideStyleRequestDto(0.5f, 0.5f, 0.5f, 0.5f),
            lat = location?.latitude,
            lng = location?.longitude,
            accuracyM = location?.accuracyMeters,
            timezone = timezone,
            localTime = localTime,
            mediaId = mediaId,
            voice = appSettings.getTtsVoice(),
            synthesizeAudio = synthesizeAudio,
            speechSpeed = speechSpeed,
            mode = "interview",
            isOpening = isOpening,
            isEditing = isEditing,
            clientTurnId = clientTurnId,
        )
        log.api(runId, "guide_interview_start", "serverTripId=$serverTripId opening=$isOpening editing=$isEditing answers=$userAnswerCount speechSpeed=$speechSpeed clientTurnId=${clientTurnId.orEmpty()}")
        return authorizedHttp.post("${auth.apiRoot()}v1/guide/turn") {
            setBody(TextContent(json.encodeToString(GuideTurnJsonRequest.serializer(), body), ContentType.Application.Json))
        }.also {
            // Rate limiting is checked before the other status checks, so a 429 goes to
            // rateLimited rather than to the generic error below.
            if (it.status == HttpStatusCode.TooManyRequests) rateLimited("guide/turn", it, runId)
            if (it.status == HttpStatusCode.Unauthorized) {
                // A 401 gets the session-expired message instead of a formatted server error.
                throw ApiException(it.status.value, context.getString(R.string.api_session_expired))
            }
            if (it.status != HttpStatusCode.OK) {
                throw ApiException(
                    it.status.value,
                    formatApiError(context.getString(R.string.api_step_interview), it),
                    retryable = it.status.value >= 500,
                    serverSideManualRetryNeeded = it.status.value == HttpStatusCode.BadRequest.value,
                )
            }
        }.body<InterviewResponseDto>()
    }

    companion object {
        /** Returns the device time zone id and the current local time in ISO offset format. */
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            // The id is the zone name (not an offset), and the time string carries its own UTC
            // offset.
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }
}
