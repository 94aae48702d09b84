package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class InterviewRepository @Inject constructor(
    private val tripSync: TripSync,
    private val tripMessageSync: TripMessageSync,
    private val tripRepository: TripRepository,
    private val log: AppLogger,
) {
    companion object

    private var tripId: Long? = null

    // Persists the opening message on the server when possible, otherwise falls back
    // to a local trip turn, and as a last resort only shows it in the chat.
    private suspend fun recordOpeningMessage(text: String, audioPath: String?) {
        // Without a trip id nothing is stored, so the message appears only in the chat.
        val localTripId = tripId ?: run {
            appendMessage(
                ChatMessageItem(role = "assistant", text = text, audioPath = audioPath),
            )
            return
        }

        // Null when there is no audio, so the server receives no duration.
        val durationMs = audioPath?.let { path -> AudioFileDuration.durationMs(path) }

        // Any failure from the server call becomes null here, so the local fallback below runs
        // instead of the error propagating.
        val sync = runCatching {
            tripSync.recordInterviewIntro(
                tripId = localTripId,
                message = text,
                durationMs = durationMs,
            )
        }.getOrNull()

        val remote = sync?.message
        if (remote != null) {
            val merged = runCatching {
                tripMessageSync.upsertFromGuideResponse(
                    tripId = localTripId,
                    turn = null,
                    message = remote,
                    fallbackQuestion = null,
                    fallbackAnswer = audioPath,
                )
            }
            if (merged.isSuccess) {
                log.ui("interview_open_message_persisted", "messageId=${remote.id}")
                return
            }
            // A failed merge falls through to the local trip turn, even though the server call
            // already returned the intro message.
            merged.exceptionOrNull()?.let { error ->
                log.warn(AppLogger.Area.UI, "interview_open_message_sync_fail", error.message ?: "error")
            }
        }

        runCatching {
            tripRepository.appendAssistantTurnAbbrev(
                tripId = localTripId,
                text = text,
                audioPath = audioPath,
            )
        }.onFailure {
            // This is the last resort: the message is shown but not persisted anywhere.
            appendMessage(
                ChatMessageItem(role = "assistant", text = text, audioPath = audioPath),
            )
        }
    }

}
