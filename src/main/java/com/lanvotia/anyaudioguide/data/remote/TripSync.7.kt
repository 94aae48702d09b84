package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * Serializes syncs and plan mutations. Mutex is not reentrant, so code already holding it
     * calls syncPayloadLocked directly; calling syncPayload there would suspend forever.
     */
    private val syncMutex = Mutex()

    suspend fun syncPayload(localTripId: Long, interviewDraft: TourDraftDto? = null) {
        syncMutex.withLock {
            syncPayloadLocked(localTripId, interviewDraft)
        }
    }

    /**
     * Runs [mutate] under the same lock as [syncPayload] and, if it reports a change, syncs the trip.
     * The sync is best-effort: a failure is only logged.
     */
    suspend fun mutatePlanAndSync(localTripId: Long, mutate: suspend () -> Boolean) {
        syncMutex.withLock {
            // A false result skips the sync, and the mutation stays in place even if the sync then
            // fails.
            if (mutate()) {
                runCatching { syncPayloadLocked(localTripId) }.onFailure { e ->
                    log.warn(AppLogger.Area.NETWORK, "trip_plan_mutate_sync_fail", e.message ?: "error")
                }
            }
        }
    }

    suspend fun notifyPlanEdited(localTripId: Long) {
        val serverTripId = ensureServerTripId(localTripId)
        val response = authorizedHttp.post("${auth.apiRoot()}v1/guide/plan-edited") {
            // For a server id of 42 the body is {"trip_id":42}.
            setBody(TextContent("{\"trip_id\":$serverTripId}", ContentType.Application.Json))
        }
        // Only 200 and 204 count as success; any other status, including other 2xx codes, throws.
        if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.NoContent) {
            throw ApiException(response.status.value, context.getString(R.string.api_record_plan_edit_failed))
        }
    }

}
