/*
 * Settles one shared deferred for a single server message from realtime events. A ready event for
 * that message's first clip triggers a download and completes the deferred with the file. A done
 * event reporting failure with no successes fails it with an ApiException. Whichever settles it
 * first wins, and later events leave it unchanged.
 */
package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
import com.lanvotia.anyaudioguide.data.remote.ApiException
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Completes [done] with the downloaded first clip of [serverMessageId], or with a failure when the
 * server reports that no chapter audio succeeded.
 */
internal class ClipEventCollector(
    private val serverMessageId: Long,
    private val scope: CoroutineScope,
    private val done: CompletableDeferred<File>,
    private val repository: InterviewRepository,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(event: RealtimeEvent) {
        when (event.type) {
            "chapter_audio_ready" -> {
                if (event.message_id != serverMessageId) return
                // A missing index counts as 0, so a ready event without an index is treated as the
                // first clip.
                if ((event.index ?: 0) != 0) return
                val pid = event.public_id?.trim().orEmpty()
                if (pid.isEmpty()) return
                // Download errors are swallowed, so the deferred stays pending until a later ready
                // event or a failing done event.
                runCatching {
                    repository.downloadInterviewClip(serverMessageId, pid)
                }.onSuccess { file ->
                    if (!done.isCompleted) done.complete(file)
                }
            }
            "chapter_audio_done" -> {
                if (event.message_id != serverMessageId) return
                // Only a total failure ends the wait; for example ok=false with succeeded=2, or ok
                // missing, leaves it waiting for a clip.
                if (event.ok == false && (event.succeeded ?: 0) == 0 && !done.isCompleted) {
                    val msg = event.message ?: repository.context.getString(R.string.interview_audio_failed)
                    done.completeExceptionally(ApiException(null, msg, true))
                }
            }
        }
    }
}
