package com.lanvotia.anyaudioguide.data.repository

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Collects the shared realtime event flow until the calling job is cancelled; never returns normally.
internal suspend fun InterviewRepository.listenForClip(
    serverMessageId: Long,
    scope: CoroutineScope,
    done: CompletableDeferred<File>,
) {
    // Completing done does not end collection; the caller must cancel this job.
    tripRealtime.events.collect(ClipEventCollector(serverMessageId, scope, done, this))
}
