package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatAudioActions
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class InterviewRepository @Inject constructor(
    private val tripRepository: TripRepository,
    private val guideApi: GuideApi,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private var tripId: Long? = null

    /** Re-fetches the server audio state of a message and repairs missing clips when the local playlist needs it. */
    suspend fun repairMessageAudioOnPlayback(audioPath: String) {
        // Only messages currently held in the flow can be repaired; an unknown path returns before
        // any lookup or network call.
        val item = _messages.value.find { it.audioPath == audioPath } ?: return
        val haveLocal = ChatAudioActions.localPlayableClipCount(audioPath)
        val localComplete = ChatAudioActions.isLocalPlaylistComplete(audioPath)
        // The server is queried only when this rule, given the planned clip count, playable local
        // clips and playlist completeness, asks for it.
        if (!ChatAudioActions.shouldReconcileServerAudioOnPlay(
                item.plannedAudioClipCount,
                haveLocal,
                localComplete,
            )
        ) return

        val turn = tripRepository.getTurn(item.id) ?: return
        val msgId = turn.serverMessageId ?: return
        val trip = tripRepository.getTrip(turn.tripId) ?: return
        // A non-positive server trip id is treated like a missing one; every null step ends the
        // repair silently.
        val serverTripId = trip.serverTripId?.takeIf { it > 0 } ?: return

        val resp = guideApi.fetchMessageAudio(serverTripId, msgId)
        repairMissingInterviewAudio(turn.tripId, msgId, resp)
    }

    /** Regenerate missing interview clips before serving audio URLs. */
    private suspend fun repairMissingInterviewAudio(
        localTripId: Long,
        serverMessageId: Long,
        resp: MessageAudioResponse,
    ): Boolean {
        // Returns false without regenerating or logging when nothing is reported missing.
        if (!resp.needsMissingAudioRepair()) return false
        val voice = appSettings.getTtsVoice()
        guideApi.regenerateMessageAudio(
            tripId = localTripId,
            messageId = serverMessageId,
            voice = voice,
            force = true,
        )
        log.ui(
            "interview_audio_repair",
            "messageId=$serverMessageId expected=${resp.expected_clip_count} missing=${resp.missing_clip_indexes}",
        )
        return true
    }

    suspend fun deleteMessageAudio(turnId: Long) {
        val turn = tripRepository.getTurn(turnId) ?: return
        // A failed delete is swallowed; the stored path is still cleared below.
        turn.audioPath?.let { runCatching { File(it).delete() } }
        tripRepository.updateTurnAudioPath(turn.id, null)
    }

    companion object
}
