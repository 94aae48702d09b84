package com.lanvotia.anyaudioguide.domain.pipeline

/** Pure rules for syncing the active trip's chat history. */
object ActiveTripChatHistoryPolicy {

    /** Skip starting a job when offline, or when an overlay or a job already covers [tripId]. */
    fun shouldSkipStart(
        online: Boolean,
        overlayActive: Boolean,
        overlayTripId: Long?,
        tripId: Long,
        jobActive: Boolean,
        jobTripId: Long?,
    ): Boolean {
        // Offline always skips, whatever the overlay or job state.
        if (!online) return true
        // Only a match on this same trip skips. An overlay or job for another trip does not block
        // the start.
        if (overlayActive && overlayTripId == tripId) return true
        if (jobActive && jobTripId == tripId) return true
        return false
    }

    /** The sync job owns the overlay only when the conversation is empty and none is showing. */
    fun shouldOwnOverlay(conversationTurnCount: Int, overlayActive: Boolean): Boolean =
        conversationTurnCount <= 0 && !overlayActive

    /** Failures surface when the job owned the overlay ([ownedOverlay]) or when there is no history yet. */
    fun shouldSurfaceSyncFailure(ownedOverlay: Boolean, conversationTurnCount: Int): Boolean =
        ownedOverlay || conversationTurnCount <= 0

    /**
     * Each start gets a new generation so a late-finishing older job can be told apart from the
     * current one.
     */
    fun nextGeneration(current: Long): Long = current + 1L

    /**
     * Only the job from the latest generation may clear the handle. An older job finishing must
     * not clear the handle of a newer one.
     */
    fun shouldClearJobHandle(currentGeneration: Long, jobGeneration: Long): Boolean =
        currentGeneration == jobGeneration

    /** Offer an inline Retry only when there is a message and a failed attempt to retry. */
    fun shouldOfferSnackbarRetry(message: String?, retryPending: Boolean): Boolean =
        !message.isNullOrBlank() && retryPending

    /** A Snackbar action triggers a retry only when the action was clicked *and* one was offered. */
    fun shouldRetryAfterSnackbar(actionPerformed: Boolean, retryWasOffered: Boolean): Boolean =
        actionPerformed && retryWasOffered
}
