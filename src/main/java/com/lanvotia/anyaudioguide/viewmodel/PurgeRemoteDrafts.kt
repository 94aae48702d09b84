/*
 * Deletes each listed server draft remotely in parallel and waits for all of them;
 * deleteRemoteDraft wraps failures in Result, so one failed delete doesn't cancel the rest.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Delete several drafts remote-side in parallel. */
suspend fun purgeRemoteDrafts(model: GuideViewModel, serverIds: List<Long>) = coroutineScope {
    serverIds.map { id -> async { com.lanvotia.anyaudioguide.viewmodel.deleteRemoteDraft(model, id) } }.awaitAll()
    Unit
}
