package com.lanvotia.anyaudioguide.data.repository

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Awaits the server clip from whichever of the listener and the poll/regen loop completes
 * `done` first; both jobs are cancelled afterwards.
 */
private suspend fun CoroutineScope.awaitServerInterviewClip(
    repository: InterviewRepository,
    serverMessageId: Long,
    serverTripId: Long,
    emptyCompleteSinceMs: Ref.ObjectRef<Long?>,
    regenAttempted: Ref.BooleanRef,
): File {
    // Whichever job completes this first wins; a later complete() on an already completed deferred
    // has no effect.
    val done = CompletableDeferred<File>()
    val listenJob = launch {
        listenServerInterviewClip(repository, serverMessageId, done)
    }
    // The Ref holders are passed in so poll/regen state carries over between calls instead of
    // resetting.
    val pollJob = launch {
        pollServerInterviewClip(
            done = done,
            repository = repository,
            serverTripId = serverTripId,
            serverMessageId = serverMessageId,
            emptyCompleteSinceMs = emptyCompleteSinceMs,
            regenAttempted = regenAttempted,
        )
    }
    return try {
        done.await()
    } finally {
        listenJob.cancel()
        pollJob.cancel()
    }
}
