package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripUpsertRequest
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripDao: TripDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /** Sets the serialized upsert request as a raw JSON text body. */
    private fun HttpRequestBuilder.setTripUpsertBody(body: TripUpsertRequest) {
        val payload = json.encodeToString(body)
        // The payload is already JSON text, so it is sent as-is with a JSON content type.
        val tc = TextContent(payload, ContentType.Application.Json)
        setBody(tc)
    }

    /**
     * Fetches the server copy of the trip by its server id and stores its revision on the local
     * row before applyServerUpdatedAt runs.
     */
    private suspend fun refreshServerRevisionOnly(localTripId: Long, serverId: Long) {
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverId")
        // Any status other than 200 throws IllegalStateException before the body is read, so the
        // local revision stays as it was.
        if (resp.status != HttpStatusCode.OK) error("trip revision refresh failed status=${resp.status.value}")
        val remote = json.decodeFromString<ServerTripDto>(resp.bodyAsText())
        tripDao.updateServerRevision(localTripId, remote.revision)
        applyServerUpdatedAt(localTripId, remote)
        log.db("trip_revision_refreshed", "localId=$localTripId serverId=$serverId revision=${remote.revision}")
    }

    companion object
}
