/*
 * Handles a sign-in that follows a different account on the same install by wiping the Room trip,
 * place, leg, guide and turn rows, resetting the active-trip settings and moving media folders
 * into a timestamped trash folder. The trash folder also holds an index that maps guide ids to
 * server message ids. On every sign-in, media stashed for the incoming user is restored and guide
 * and turn audio paths are re-pointed to the adopted clips. Trash older than seven days is then
 * deleted. A shared flow announces each purge with the previous user id.
 */
package com.lanvotia.anyaudioguide.data.local

import android.content.Context
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.domain.model.AudioChapterTiming
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Clears device-local trip/place/guide rows when a different account signs in on the same install,
 * and quarantines guide audio + temp files under a pending-delete directory.
 */
@Singleton
class LocalAccountCacheCleaner @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val placeDao: PlaceDao,
    private val transportLegDao: TransportLegDao,
    private val conversationTurnDao: ConversationTurnDao,
    private val guideDao: GuideDao,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy. A
     * second unconsumed emission makes tryEmit return false and is lost. With no collectors, the
     * value is simply dropped.
     */
    private val _localCacheCleared = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    /** Emits the user id whose local trips were purged. */
    val localCacheCleared: SharedFlow<Long> = _localCacheCleared.asSharedFlow()

    /**
     * Call once [userId] is authenticated. Returns true when a full cache purge ran.
     */
    suspend fun onAuthenticated(userId: Long, previousUserId: Long?): Boolean {
        // Only a known previous id that differs triggers a purge. For example, previous 7 and user
        // 9 purges, previous null keeps the data, and previous 9 with user 9 keeps it too.
        val needsPurge = previousUserId != null && previousUserId != userId
        if (needsPurge) {
            purgeForAccountSwitch(previousUserId, userId)
        } else {
            log.db("account_cache_keep", "userId=$userId previous=${previousUserId ?: "none"}")
        }
        // This runs on both paths. After a purge the guide table is empty, so relinking here finds
        // nothing; rows created later are handled by relinkRestoredAudio.
        restorePendingMedia(userId)
        deletePendingTrash()
        return needsPurge
    }

    suspend fun purgeForAccountSwitch(previousUserId: Long, newUserId: Long) {
        log.db("account_cache_purge", "previousUserId=$previousUserId newUserId=$newUserId")
        // This must run before guideDao.deleteAll(), because afterwards the guide id to server
        // message id mapping no longer exists for the index written to the trash.
        val guideMediaIndex = snapshotGuideMediaIndex()

        conversationTurnDao.deleteAll()
        guideDao.deleteAll()
        placeDao.deleteAll()
        transportLegDao.deleteAll()
        // Trips are deleted last, after every table whose rows carry a trip id.
        tripDao.deleteAll()

        // The stored active-trip choice pointed at rows that no longer exist.
        appSettings.setActiveTripChoice(null, null, null)
        appSettings.setActiveTourCleared(false)

        // A missing or undeletable file is ignored; the purge continues.
        runCatching { File(context.filesDir, "browse_destinations.json").delete() }

        // Files are moved only after the rows referencing their paths are gone.
        markUserMediaForEventualDeletion(previousUserId, guideMediaIndex)
        _localCacheCleared.tryEmit(previousUserId)
    }

    /**
     * Move account-scoped files from the per-account stash into live `filesDir`/`cacheDir` paths,
     * then re-point Room rows by `serverMessageId` so returning users see existing audio.
     */
    suspend fun restorePendingMedia(userId: Long) = withContext(Dispatchers.IO) {
        val files = context.filesDir
        val cache = context.cacheDir
        // Brings back this user's stash; the returned index and the relink count decide whether
        // anything is logged.
        val index = PendingAccountMedia.restoreUserMedia(files, cache, userId)
        val relinked = relinkRestoredGuideAudio()
        if (index.entries.isNotEmpty() || relinked > 0) {
            log.db(
                "account_cache_restore",
                "userId=$userId indexed=${index.entries.size} relinked=$relinked",
            )
        }
    }

    /**
     * Adopt any restored clips for [serverMessageId] and re-point the guide and turn rows to them.
     */
    suspend fun relinkRestoredAudio(
        localTripId: Long,
        serverMessageId: Long,
        chapterTitles: List<String>,
    ): Unit = withContext(Dispatchers.IO) {
        // With no guide for this trip and message, nothing is adopted or changed.
        val guide = guideDao.getByServerMessageId(localTripId, serverMessageId) ?: return@withContext
        adoptGuideLocked(
            guideId = guide.id,
            localTripId = localTripId,
            serverMessageId = serverMessageId,
            chapterTitles = chapterTitles,
        )
    }

    private suspend fun relinkRestoredGuideAudio(): Int {
        var count = 0
        guideDao.getAll().forEach { guide ->
            val serverMessageId = guide.serverMessageId
            // Guides without a positive server message id cannot be matched to stashed clips.
            if (serverMessageId == null || serverMessageId <= 0L) return@forEach
            // Chapter titles come from the guide's stored chapter JSON and are passed on to clip
            // adoption.
            val chapterTitles = AudioChapterTiming.parseStored(guide.audioChaptersJson).map { it.title }
            if (adoptGuideLocked(
                    guideId = guide.id,
                    localTripId = guide.tripId,
                    serverMessageId = serverMessageId,
                    chapterTitles = chapterTitles,
                )
            ) {
                count++
            }
        }
        return count
    }

    /**
     * Returns true whenever a playlist was adopted, even if both rows already pointed at it.
     */
    private suspend fun adoptGuideLocked(
        guideId: Long,
        localTripId: Long,
        serverMessageId: Long,
        chapterTitles: List<String>,
    ): Boolean {
        val guidesDir = File(context.filesDir, "guides")
        // A null result means no restored clips exist for this message, so no rows are touched.
        val playlist = PendingAccountMedia.adoptClipsForGuide(
            guidesDir = guidesDir,
            newGuideId = guideId,
            serverMessageId = serverMessageId,
            chapterTitles = chapterTitles,
        ) ?: return false
        val absolutePath = playlist.absolutePath
        val guide = guideDao.getById(guideId)
        // Writes only on a changed path. If the guide row is missing, the null comparison still
        // differs and the update is issued.
        if (guide?.audioPath != absolutePath) {
            guideDao.updateAudioPath(guideId, absolutePath)
        }
        // The turn is found by trip and server message id and updated only when its path differs.
        conversationTurnDao
            .findByServerMessageId(localTripId, serverMessageId)
            ?.takeIf { it.audioPath != absolutePath }
            ?.let { turn ->
                conversationTurnDao.updateTurnAudioPath(turn.id, absolutePath)
            }
        return true
    }

    private suspend fun snapshotGuideMediaIndex(): PendingAccountMedia.GuideMediaIndex {
        val entries = guideDao.getAll().mapNotNull { guide ->
            val serverId = guide.serverMessageId
            // Uses the same positive-id filter as relinking, so the index covers exactly the
            // guides that can later be re-adopted.
            if (serverId == null || serverId <= 0L) return@mapNotNull null
            PendingAccountMedia.GuideMediaIndexEntry(
                guideId = guide.id,
                serverMessageId = serverId,
            )
        }
        return PendingAccountMedia.GuideMediaIndex(entries)
    }

    /**
     * Stash the previous account's guide audio, images and temp clips in a trash directory
     * under `filesDir/pending_delete/` (app-private internal storage).
     */
    private fun markUserMediaForEventualDeletion(
        previousUserId: Long,
        index: PendingAccountMedia.GuideMediaIndex,
    ) {
        // The stamp in the trash name is what deletePendingTrash later compares against its
        // cutoff.
        val timestamp = System.currentTimeMillis()
        val trashDirName = PendingAccountMedia.trashDirName(
            userId = previousUserId,
            stampMs = timestamp,
        )
        val filesPendingRoot = File(context.filesDir, "$PENDING_DELETE_DIR/$trashDirName")
        // The folder must exist before writeIndex puts the index inside it.
        filesPendingRoot.mkdirs()
        if (index.entries.isNotEmpty()) {
            PendingAccountMedia.writeIndex(filesPendingRoot, index)
        }

        var moved = 0
        // Cache-dir folders are moved into the filesDir trash too, so they stay out of live cache
        // paths until the age cutoff.
        listOf(
            File(context.filesDir, "guides") to "guides",
            File(context.filesDir, "images") to "images",
            File(context.cacheDir, "interview") to "interview",
            File(context.cacheDir, "captures") to "captures",
            File(context.cacheDir, "recordings") to "recordings",
        ).forEach { (source, name) ->
            if (source.exists()) {
                val dest = File(filesPendingRoot, name)
                runCatching {
                    // An existing destination is cleared first so the rename or copy starts from
                    // an empty target.
                    if (dest.exists()) dest.deleteRecursively()
                    // renameTo can return false, for example across different mounts. In that case
                    // the folder is copied and the source is removed.
                    if (!source.renameTo(dest)) {
                        source.copyRecursively(dest, overwrite = true)
                        source.deleteRecursively()
                    }
                }.onSuccess { moved++ }
            }
        }
        log.db(
            "account_cache_marked_delete",
            "previousUserId=$previousUserId moved=$moved trash=${filesPendingRoot.name} indexed=${index.entries.size}",
        )
    }

    fun deletePendingTrash() {
        // The cutoff is now minus 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - PENDING_DELETE_MAX_AGE_MS
        // Both roots are swept, although this class itself writes trash only under filesDir.
        listOf(
            File(context.filesDir, PENDING_DELETE_DIR),
            File(context.cacheDir, PENDING_DELETE_DIR),
        ).forEach { pendingRoot ->
            if (!pendingRoot.exists()) return@forEach
            pendingRoot.listFiles()?.forEach { child ->
                val timestamp = child.name.substringAfterLast('_', "").toLongOrNull() ?: return@forEach
                // Entries newer than the cutoff are kept. For example, a stamp three days old is
                // greater than the cutoff and survives; one eight days old is deleted.
                if (timestamp > cutoff) return@forEach
                // A failure is logged and the sweep moves on to the next child.
                runCatching { child.deleteRecursively() }
                    .onFailure { throwable ->
                        log.warn(
                            AppLogger.Area.DB,
                            "pending_delete_fail",
                            "${child.name}: ${throwable.message}",
                        )
                    }
            }
        }
    }

    companion object {
        const val PENDING_DELETE_DIR = "pending_delete"
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        private const val PENDING_DELETE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    }
}
