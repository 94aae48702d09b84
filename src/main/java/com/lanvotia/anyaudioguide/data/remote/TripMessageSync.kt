package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

/**
 * One instance app-wide, so the mutexes and per-trip maps are shared by every caller.
 */
@Singleton
class TripMessageSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val conversationTurnDao: ConversationTurnDao,
    private val conversationPlaceMentionDao: ConversationPlaceMentionDao,
    private val guideDao: GuideDao,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    companion object {
        private const val MIN_PULL_INTERVAL_MS = 15_000L
        private const val IMAGE_HYDRATE_CONCURRENCY = 3
    }

    private val pullMutex = Mutex()
    private val upsertMutex = Mutex()
    private val lastPullAtMs = ConcurrentHashMap<Long, Long>()
    private val lastPullAfter = ConcurrentHashMap<Long, Long>()
    /**
     * SupervisorJob keeps one failed image hydration from cancelling the others or the scope; work
     * runs on the IO dispatcher.
     */
    private val imageHydrateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A plain mutable list is not thread-safe, so touch it only while holding pendingImagesMutex.
     */
    private val pendingChatImages = mutableListOf<PendingChatImage>()
    private val pendingImagesMutex = Mutex()

    // Shared trips and trips without local messages load the latest page; otherwise only newer messages are pulled.
    suspend fun ensureSyncedOnOpen(
        localTripId: Long,
        limit: Int = 40,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> {
        tripSync.ensureServerTripId(localTripId)
        // An unknown trip yields an empty list and no request.
        val trip = tripRepository.getTrip(localTripId) ?: return emptyList()
        val localMessageCount = conversationTurnDao.countByTripId(localTripId)
        return if (trip.isShared || localMessageCount <= 0) {
            log.db(
                "messages_open_pull_latest",
                "localId=$localTripId count=$localMessageCount shared=${trip.isShared}",
            )
            // Remote images are deferred and flushed in the background after the page is stored,
            // so opening a trip does not wait on image downloads.
            pullLatest(
                localTripId = localTripId,
                limit = limit,
                deferRemoteImages = true,
                onProgress = onProgress,
            ).also { flushPendingChatImagesInBackground() }
        } else {
            log.db("messages_open_local_first", "localId=$localTripId count=$localMessageCount shared=false")
            pullIncremental(
                localTripId = localTripId,
                force = true,
                deferRemoteImages = true,
                onProgress = onProgress,
            ).also { flushPendingChatImagesInBackground() }
        }
    }

    /**
     * Sends only "limit=N", with no cursor.
     */
    private suspend fun pullLatest(
        localTripId: Long,
        limit: Int,
        deferRemoteImages: Boolean = false,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> = pullPage(
        localTripId = localTripId,
        query = "limit=$limit",
        deferRemoteImages = deferRemoteImages,
        onProgress = onProgress,
    )

    suspend fun pullBefore(
        localTripId: Long,
        beforeServerMessageId: Long,
        limit: Int,
    ): List<UpsertedServerMessage> {
        // A non-positive cursor yields an empty list without a request.
        if (beforeServerMessageId <= 0L) return emptyList()
        // For example, before=120 and limit=40 send the query "before=120&limit=40".
        return pullPage(
            localTripId = localTripId,
            query = "before=$beforeServerMessageId&limit=$limit",
        )
    }

}
