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
        repository.listenForClip(serverMessageId, this, done)
    }
    val pollJob = launch {
        // The poll/regen loop is the repository's own; it completes done with its clip.
        done.complete(repository.awaitServerInterviewClip(serverTripId, serverMessageId))
    }
    return try {
        done.await()
    } finally {
        listenJob.cancel()
        pollJob.cancel()
    }
}
