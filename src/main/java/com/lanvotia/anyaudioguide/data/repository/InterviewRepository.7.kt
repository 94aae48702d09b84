package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class InterviewRepository @Inject constructor(
    private val guideApi: GuideApi,
    private val tripRepository: TripRepository,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger
) {

    /**
     * Regenerates the server TTS clips for one assistant message and downloads the **first** clip
     * to [com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity.audioPath] (single playback).
     *
     * **Fast path:** when the server already has clips on the first [GuideApi.fetchMessageAudio],
     * regeneration is skipped and the clip is downloaded straight to the local path.
     */
    suspend fun regenerateMessageAudio(turnId: Long) {
        // Returns silently when the turn is missing or has no server message id, because every
        // server call below needs that id.
        val turn = tripRepository.getTurn(turnId) ?: return
        val server = turn.serverMessageId ?: return
        val localFilePresent = turn.audioPath?.takeIf { it.isNotBlank() }
            ?.let { File(it).exists() } == true

        val trip = tripRepository.getTrip(turn.tripId)
        val serverTripId = trip?.serverTripId
        // The fast path runs only when no local file exists and the trip has a positive server id.
        // Otherwise it goes straight to regeneration.
        if (!localFilePresent && serverTripId != null && serverTripId > 0) {
            // Goal: if the server already has a clip, download it without invoking regenerate.
            val first = runCatching { guideApi.fetchMessageAudio(serverTripId, server) }.getOrNull()
            // This uses the first clip with a non-blank public_id, trimmed. An empty result means
            // no usable clip.
            val publicId = first?.clipList?.firstOrNull { !it.public_id.isNullOrBlank() }?.public_id?.trim().orEmpty()
            if (publicId.isNotEmpty()) {
                // Goal: "first clip" semantic — download exactly one clip and store it in the turn.
                val ok = runCatching { downloadInterviewClip(server, publicId) }
                    .onFailure { log.ui("interview_download_fail", "messageId=$server err=${it.message}") }
                    .getOrNull()
                if (ok != null) {
                    // Goal: persist "clips exist" + local single file path.
                    tripRepository.updateTurnHasServerAudioClips(turn.id, true)
                    tripRepository.updateTurnAudioPath(turn.id, ok.absolutePath)
                    // Best-effort repair of missing clips; its result is ignored.
                    if (first != null) repairMissingInterviewAudio(turn.tripId, server, first)
                    return
                }
            }
            if (first != null) {
                // Goal: without a downloaded clip, try to repair the missing audio, then wait for a
                // downloadable clip.
                if (repairMissingInterviewAudio(turn.tripId, server, first)) {
                    // If no clip arrives, this returns without regenerating. The turn keeps its
                    // existing path and flag.
                    val ok2 = awaitServerInterviewClip(serverTripId, server) ?: return
                    tripRepository.updateTurnHasServerAudioClips(turn.id, true)
                    tripRepository.updateTurnAudioPath(turn.id, ok2.absolutePath)
                    return
                }
            }

            // Goal: if we *confirmed* the server has no clips, flip the flag off.
            // If first==null (fetch failed), do not destroy the flag.
            if (first != null && first.clipList.isEmpty()) {
                tripRepository.updateTurnHasServerAudioClips(turn.id, false)
            }
        }

        // Goal: "refresh" semantics — remove local file reference and delegate to server TTS regeneration.
        turn.audioPath?.let { path ->
            runCatching { File(path).delete() }
        }
        // The path is cleared before regeneration. If the regenerate call throws, the turn is left
        // without audio.
        tripRepository.updateTurnAudioPath(turn.id, null)

        // Goal: ask backend to rebuild TTS for this message.
        val voice = appSettings.getTtsVoice()
        guideApi.regenerateMessageAudio(turn.tripId, server, voice)
        // The trip is read again after regeneration. A missing trip or server id ends here without
        // waiting.
        val trip2 = tripRepository.getTrip(turn.tripId) ?: return
        val sid = trip2.serverTripId ?: return

        // Goal: regeneration is asynchronous; wait for the new clip.
        val ok = awaitServerInterviewClip(sid, server) ?: return
        // Only the path is updated here. The server-clips flag stays as it was.
        tripRepository.updateTurnAudioPath(turn.id, ok.absolutePath)
    }

    companion object
}
