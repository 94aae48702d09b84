package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.remote.dto.TripMessagesResponse
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TripMessageSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val conversationTurnDao: ConversationTurnDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
) {
    private val pullMutex = Mutex()
    /**
     * Keyed by local trip id and held only in memory, so throttling starts fresh with each
     * process.
     */
    private val lastPullAtMs = ConcurrentHashMap<Long, Long>()
    private val lastPullAfter = ConcurrentHashMap<Long, Long>()

    /** Cursor-based pull of messages newer than the newest stored server message id; serialized by [pullMutex]. */
    suspend fun pullIncremental(
        localTripId: Long,
        force: Boolean = false,
        deferRemoteImages: Boolean = false,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> = pullMutex.withLock {
        val trip = tripRepository.getTrip(localTripId) ?: return emptyList()
        val serverTripId = trip.serverTripId ?: return emptyList()
        val after = conversationTurnDao.maxServerMessageId(localTripId)
        val now = System.currentTimeMillis()
        val lastAt = lastPullAtMs[localTripId] ?: 0L
        val lastAfter = lastPullAfter[localTripId]
        // Skips only when not forced, the cursor is unchanged and under 15 s have passed. For
        // example, a repeat call 10 s later with the same cursor returns nothing, while one 20 s
        // later fetches again.
        if (!force && lastAfter == after && (now - lastAt) < PULL_THROTTLE_MS) {
            log.db("messages_pull_skip", "localId=$localTripId after=$after ageMs=${now - lastAt}")
            return emptyList()
        }
        val url = "${auth.apiRoot()}v1/trips/$serverTripId/messages?after=$after&limit=200"
        val response = authorizedHttp.get(url)
        // Returns before the throttle state is written, so the next call retries at once.
        if (response.status != HttpStatusCode.OK) {
            return emptyList()
        }
        val body = response.body<TripMessagesResponse>()
        val upsertedMessages = mutableListOf<UpsertedServerMessage>()
        // Never zero, so listeners can safely divide by it.
        val total = body.messages.size.coerceAtLeast(1)
        // Holds the cursor sent in the request, and that is the value logged.
        val maxServerId = after
        body.messages.forEachIndexed { index, dto ->
            val localId = upsertServerMessage(
                localTripId,
                dto,
                null,
                deferRemoteImages = deferRemoteImages,
            )
            upsertedMessages.add(UpsertedServerMessage(localId, dto))
            onProgress?.onProgress(index + 1, total)
        }
        replacePlaceMentionsFromList(localTripId, body.place_mentions, body.messages)
        reconcileServerAudioClipFlags(localTripId, body)
        lastPullAtMs[localTripId] = now
        // Read after the upserts, so the next call is throttled only if nothing newer has been
        // stored since.
        lastPullAfter[localTripId] = conversationTurnDao.maxServerMessageId(localTripId)
        log.db("messages_pull", "localId=$localTripId count=${body.messages.size} after=$maxServerId")
        upsertedMessages
    }

    suspend fun clearTransientWsDiagnosticTurns(localTripId: Long) {
        conversationTurnDao.deleteTransientWsDiagnosticTurns(localTripId)
    }

    companion object {
        private const val PULL_THROTTLE_MS = 15_000L
    }
}
