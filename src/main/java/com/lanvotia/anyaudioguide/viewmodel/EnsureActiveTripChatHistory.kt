/*
 * Extension that loads a newly active trip's messages from the server. The policy may let it own a
 * progress overlay in _tripOpenProgress. Failures may set a retry flag and a message. The finally
 * block clears the overlay and the job handle only when this call's generation is still current.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.MessageSyncProgressListener
import com.lanvotia.anyaudioguide.domain.pipeline.ActiveTripChatHistoryPolicy
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.util.concurrent.CancellationException

/**
     * Syncs this trip's chat history from the server when it becomes active.
     */
internal suspend fun GuideViewModel.ensureActiveTripChatHistory(trip: TripEntity, generation: Long) {
        val tripId = trip.id
        val localTurns = tripRepository.countTurns(tripId)
        // Overlay ownership is decided once, from the local turn count and whether an overlay is
        // already active. The listener, the failure path and the cleanup all reuse it.
        val showOverlay =
            ActiveTripChatHistoryPolicy.shouldOwnOverlay(localTurns, _tripOpenProgress.value.active)
        if (showOverlay) {
            _tripOpenProgress.value = TripOpenProgress(
                active = true,
                tripId = tripId,
                fraction = null,
                detail = context.getString(R.string.guide_opening_tour_messages),
            )
        }
        try {
            val limit = appSettings.getChatInitialMessageLimit()
            val progressListener = MessageSyncProgressListener { loaded, total ->
                if (!showOverlay || _tripOpenProgress.value.tripId != tripId) return@MessageSyncProgressListener
                // For example, 30 of 120 loaded gives 0.25, and 150 of 120 is clamped to 1.
                val ratio = (loaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                _tripOpenProgress.value = TripOpenProgress(
                    active = true,
                    tripId = tripId,
                    fraction = ratio,
                    detail = context.getString(R.string.guide_opening_tour_messages),
                )
            }
            val synced = tripMessageSync.ensureSyncedOnOpen(tripId, limit, progressListener)
            trackIncompleteServerAudio(tripId, synced)
            log.ui("active_trip_chat_synced", "tripId=$tripId count=${synced.size}")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is never reported as a sync failure.
            throw e
        } catch (e: Exception) {
            log.warn(AppLogger.Area.UI, "active_trip_chat_sync_failed", e.message ?: "error")
            // The policy decides from the current local turn count whether the failure is shown.
            val localTurnsAfterFailure =
                runCatching { tripRepository.countTurns(tripId) }.getOrDefault(0)
            if (ActiveTripChatHistoryPolicy.shouldSurfaceSyncFailure(
                    ownedOverlay = showOverlay,
                    conversationTurnCount = localTurnsAfterFailure,
                )
            ) {
                _chatHistoryRetryPending.value = true
                _message.value = context.getString(R.string.guide_chat_history_sync_failed)
            }
        } finally {
            val jobIsCurrent =
                ActiveTripChatHistoryPolicy.shouldClearJobHandle(activeTripChatSyncGeneration, generation)
            // The overlay is reset only if this call owned it and it still belongs to this trip.
            if (jobIsCurrent && showOverlay &&
                _tripOpenProgress.value.tripId == tripId
            ) {
                _tripOpenProgress.value = TripOpenProgress()
            }
            if (jobIsCurrent) {
                activeTripChatSyncTripId = null
                activeTripChatSyncJob = null
            }
        }
}
