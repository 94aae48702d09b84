package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.remote.dto.TripMessagesResponse
import com.lanvotia.anyaudioguide.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

@Singleton
class TripMessageSync @Inject constructor(
    private val apiService: AudioGuideApiService,
    private val conversationTurnDao: ConversationTurnDao,
    private val log: AppLogger,
) {
    /** Persist `has_server_audio_clips` / duration from a messages response. */
    private suspend fun reconcileServerAudioClipFlags(localTripId: Long, body: TripMessagesResponse) {
        // A missing field skips reconciliation. An empty list instead clears the flag on every
        // turn.
        val ids = body.audio_clip_message_ids?.toHashSet() ?: return // no field: nothing to reconcile
        // Keys that don't parse as Long are dropped.
        val durMap = body.audio_clip_durations?.entries?.mapNotNull { (k, v) ->
            k.toLongOrNull()?.let { id -> id to v }
        }?.toMap()
        // Counts field updates, not turns: one turn can add 2.
        var changed = 0
        for (flag in conversationTurnDao.serverAudioClipFlags(localTripId)) {
            val expected = ids.contains(flag.serverMessageId)
            if (expected != flag.hasServerAudioClips) {
                conversationTurnDao.updateHasServerAudioClips(flag.id, expected)
                changed++
            }
            // A missing durations map leaves every duration untouched. A listed id with no entry
            // also keeps its value. A turn without a clip is reset to 0.
            val expectedDur = when {
                durMap == null -> flag.serverAudioDurationMs
                expected -> durMap[flag.serverMessageId] ?: flag.serverAudioDurationMs
                else -> 0L
            }
            if (expectedDur != flag.serverAudioDurationMs) {
                conversationTurnDao.updateServerAudioDurationMs(flag.id, expectedDur)
                changed++
            }
        }
        if (changed > 0) {
            log.db("messages_audio_clip_flags", "localId=$localTripId withClips=${ids.size} changed=$changed")
        }
    }

    private val imageHydrateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pendingImagesMutex = Mutex()
    private val pendingChatImages = mutableListOf<PendingChatImage>()

    private fun flushPendingChatImagesInBackground() {
        imageHydrateScope.launch {
            // Copy and clear under the lock, so images queued during a flush wait for the next
            // batch.
            val batch = pendingImagesMutex.withLock {
                val copy = pendingChatImages.toList()
                pendingChatImages.clear()
                copy
            }
            if (batch.isEmpty()) return@launch
            // At most 3 images are hydrated at the same time
            val sem = Semaphore(3)
            supervisorScope {
                batch.map { pending ->
                    async {
                        try {
                            sem.withPermit {
                                apiService.downloadMessageImage(pending.tripUuid, pending.serverMessageId)
                                    .byteStream().use { stream ->
                                        conversationTurnDao.updateServerMessageImage(pending.turnId, stream.readBytes())
                                    }
                            }
                        } catch (e: Exception) {
                            // Rethrow cancellation so cancelling the scope still stops the batch.
                            // Any other failure is only logged, so one bad image never blocks the
                            // rest.
                            if (e is CancellationException) throw e
                            log.error("chat_image_download", "turnId=${pending.turnId} msgId=${pending.serverMessageId} err=${e.message}", e)
                        }
                    }
                }.awaitAll()
            }
            // Counts the whole batch, including failed downloads.
            log.db("chat_images_hydrated", "count=${batch.size}")
        }
    }
}
