package com.lanvotia.anyaudioguide.viewmodel

/**
 * Delete a draft remote-side. Returns the remote call's Boolean
 * wrapped in a [Result], or `Result.failure(t)` if it threw.
 */
suspend fun deleteRemoteDraft(model: GuideViewModel, id: Long): Result<Boolean> = runCatching {
    // A thrown error becomes a failure, but a false return is still a success.
    model.tripSync.deleteRemote(id)
}
