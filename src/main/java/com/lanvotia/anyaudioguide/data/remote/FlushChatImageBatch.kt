package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.logging.AppLogger
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolves the media file of each pending chat image and stores its path on the turn,
 * running at most as many downloads at once as [gate] has permits. Failures are logged per image.
 */
internal suspend fun TripMessageSync.flushChatImageBatch(
    batch: List<PendingChatImage>,
    gate: Semaphore,
) {
    // supervisorScope stops one failed child from cancelling the rest, and returns only after
    // every launched image finishes.
    supervisorScope {
        batch.forEach { pending: PendingChatImage ->
            launch {
                // All coroutines start at once but wait here, so the caller's permit count caps
                // concurrent downloads.
                gate.withPermit {
                    runCatching {
                        val file: File? = resolveImageMediaFile(pending.mediaId)
                        // A null file leaves the turn's path unchanged and logs nothing.
                        if (file != null) {
                            conversationTurnDao.updateTurnImagePath(pending.turnId, file.absolutePath)
                        }
                    }.onFailure { e ->
                        log.warn(
                            AppLogger.Area.NETWORK,
                            "chat_image_hydrate_fail",
                            "turnId=${pending.turnId} mediaId=${pending.mediaId} ${e.message}",
                        )
                    }
                }
            }
        }
    }
}
