/*
 * Passes a chapter-audio-ready event to the view model, using 0 for a missing duration and an
 * empty title for a missing one.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent

internal suspend fun chapterAudioIngest(
    viewModel: GuideViewModel,
    tripEntity: TripEntity,
    serverMessageId: Long,
    index: Int,
    publicId: String,
    ev: RealtimeEvent,
) {
    // If the handler throws, the error is logged with its message id and index instead of being
    // passed to the caller.
    runCatching {
        viewModel.handleChapterAudioReady(
            localTripId = tripEntity.id,
            serverMessageId = serverMessageId,
            index = index,
            publicId = publicId,
            durationMs = ev.duration_ms ?: 0L,
            title = ev.title ?: "",
        )
    }.onFailure { e ->
        viewModel.log.ui(
            "chapter_ws_ingest_fail",
            "messageId=$serverMessageId index=$index err=${e.message}",
        )
    }
}
