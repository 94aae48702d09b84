/*
 * Refreshes the trip plan from the server and reloads the review draft from Room unless unsaved
 * review edits exist, then always reloads the trip's photo paths.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal suspend fun CreateTourViewModel.loadInitialTripState(
    sameTrip: Boolean,
    editingTripId: Long
) {
    val reviewDirty = sameTrip &&
        reviewDraftBaseline != null &&
        _reviewDraft.value != reviewDraftBaseline
    if (!reviewDirty) {
        try {
            tripSync.pullPlanFromServer(editingTripId)
        } catch (_: Throwable) {
            // Ошибка загрузки с сервера игнорируется; черновик всё равно читается из Room.
        }
        loadReviewDraftFromRoom(editingTripId)
        // The freshly loaded draft becomes the baseline that later dirty checks compare against.
        reviewDraftBaseline = _reviewDraft.value
    }
    _tripPhotos.value = tripRepository.getTripImagePaths(editingTripId)
}
