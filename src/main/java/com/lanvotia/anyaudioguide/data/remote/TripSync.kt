package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val conversationTurnDao: ConversationTurnDao,
    private val placeDao: PlaceDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    companion object {
        private const val MAX_REVISION_CONFLICT_RETRIES = 3
    }

    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()
    private val syncMutex = Mutex()

    /** Returns the server `tripId` for [localTripId], serialized through the sync mutex. */
    suspend fun ensureServerTripId(localTripId: Long): Long = syncMutex.withLock {
        // Kotlin's Mutex is not reentrant. Code already holding syncMutex must call the Locked
        // variant, not ensureServerTripId, or it suspends forever.
        ensureServerTripIdLocked(localTripId)
    }

    @Throws(ApiException::class)
    suspend fun setShowStopAdvanceBar(localTripId: Long, show: Boolean) {
        patchTripSettings(localTripId, showStopAdvanceBar = show)
    }

    suspend fun postTripOpened(localTripId: Long) {
        // Best-effort: failures resolving the id or sending, and non-2xx statuses, are logged and
        // never thrown to the caller.
        val serverTripId = runCatching { ensureServerTripId(localTripId) }
            .getOrElse {
                log.warn(AppLogger.Area.NETWORK, "trip_opened_post_failed", it.message ?: "error")
                return
            }
        val res = runCatching {
            authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverTripId/opened")
        }.getOrElse {
            log.warn(AppLogger.Area.NETWORK, "trip_opened_post_failed", it.message ?: "error")
            return
        }
        // Any 2xx is accepted here, unlike the settings patch, which requires exactly 200.
        if (res.status.value !in 200..299) {
            log.warn(AppLogger.Area.NETWORK, "trip_opened_post_failed", "status=${res.status.value}")
        }
    }

    @Throws(ApiException::class)
    suspend fun patchTripSettings(localTripId: Long, showStopAdvanceBar: Boolean? = null) {
        // Null means no change was requested, so return before resolving a server id or sending
        // anything.
        showStopAdvanceBar ?: return
        val serverTripId = ensureServerTripId(localTripId)
        val res = authorizedHttp.patch("${auth.apiRoot()}v1/trips/$serverTripId/settings") {
            setBody(TextContent(json.encodeToString(TripSettingsRequest(showStopAdvanceBar = showStopAdvanceBar)), ContentType.Application.Json))
        }
        // Only exactly 200 counts as success. The local row is written only after the server
        // accepts, so any failure leaves the stored setting unchanged and surfaces as
        // ApiException.
        if (res.status != HttpStatusCode.OK) throw ApiException(res.status.value, context.getString(R.string.api_update_tour_setting_failed))
        tripDao.updateShowStopAdvanceBar(localTripId, showStopAdvanceBar)
    }

}
