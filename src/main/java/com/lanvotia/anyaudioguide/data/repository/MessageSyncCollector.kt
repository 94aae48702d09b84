/*
 * Keeps the local trip's messages in step with message create and update pushes for the server
 * trip the repository is subscribed to. Events are silently dropped when there is no local trip or
 * subscription, the trip ids differ, or the payload is missing.
 */
package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upserts trip messages from pushed `message_created` / `message_updated` events for the
 * currently subscribed server trip.
 */
internal class MessageSyncCollector(
    private val repository: InterviewRepository,
    private val scope: CoroutineScope,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(event: RealtimeEvent) {
        if (event.type != "message_created" && event.type != "message_updated") return
        val localTripId = repository.tripId ?: return
        val serverTripId = repository.subscribedServerTripId ?: return
        if (event.trip_id != serverTripId) return
        val messageData = event.message_data ?: return
        // Failures are logged and swallowed, so one bad payload does not stop the surrounding
        // collection.
        runCatching {
            repository.tripMessageSync.upsertFromJsonElement(localTripId, messageData)
        }.onFailure { e ->
            repository.log.warn(AppLogger.Area.UI, "interview_ws_message_sync_fail", e.message ?: "error")
        }
    }
}
