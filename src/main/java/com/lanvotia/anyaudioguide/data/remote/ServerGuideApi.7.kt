package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.GuideSpeechRequest
import com.lanvotia.anyaudioguide.data.remote.dto.RegenerateMessageAudioRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.request.HttpRequestBuilder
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

@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val tripSync: TripSync,
    private val json: Json,
) : GuideApi {

    companion object {
        /** IANA zone id and ISO-8601 offset date-time of the device. */
        fun deviceTimeContext(): Pair<String, String> {
            // The zone id and the offset come from the same zone at the same instant, so the
            // offset always matches that zone's current rule.
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            val fmt = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            return zone.id to now.format(fmt)
        }
    }

    private fun HttpRequestBuilder.synthesizeSpeechBody(request: GuideSpeechRequest) {
        // The local name shadows the `json` property, but its initializer still resolves to the
        // property because the local is not in scope until declared.
        val json = json.encodeToString(GuideSpeechRequest.serializer(), request)
        setBody(TextContent(json, ContentType.Application.Json))
    }

    override suspend fun regenerateMessageAudio(
        localTripId: Long,
        serverMessageId: Long,
        voice: String,
        speechSpeed: Double?,
        repairMissing: Boolean,
    ) {
        ensureSignedIn()
        // The URL path takes the server's trip id, not the local one.
        val tripId = tripSync.ensureServerTripId(localTripId)
        val body = RegenerateMessageAudioRequest(voice, speechSpeed, repairMissing)
        // The path is appended to apiRoot() with no separator, so the root must end with a slash.
        val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$tripId/messages/$serverMessageId/regenerate-audio") {
            setBody(
                TextContent(
                    json.encodeToString(RegenerateMessageAudioRequest.serializer(), body),
                    ContentType.Application.Json,
                )
            )
        }
        when (response.status) {
            // Both 202 and 200 count as success.
            HttpStatusCode.Accepted, HttpStatusCode.OK -> return
            HttpStatusCode.TooManyRequests -> rateLimited("regenerate-audio", response, null)
            HttpStatusCode.Unauthorized -> throw ApiException(response.status.value, context.getString(R.string.api_session_expired))
            HttpStatusCode.Forbidden -> throw ApiException(response.status.value, context.getString(R.string.api_regenerate_owner_only))
            else -> throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_regenerate_audio), response),
                response.status.value >= 500,
            )
        }
    }

}
