package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatAudioActions
import kotlinx.coroutines.flow.MutableStateFlow

class GuideViewModel(
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val guideApi: GuideApi,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val log: AppLogger
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)

    fun refreshChatPlaybackPosition() {
        guideAudioPlayer.refreshPosition()
    }

    // Downloads the server audio clips of an existing chat turn and reconciles them with local chapter audio.
    private suspend fun downloadExistingChapterAudio(turn: ConversationTurnEntity): ExistingAudioDownload {
        val messageId = turn.serverMessageId ?: return ExistingAudioDownload.None
        val serverTripId = _activeTrip.value?.serverTripId
            ?: tripRepository.getTrip(turn.tripId)?.serverTripId
            ?: return ExistingAudioDownload.None
        // A zero or negative server trip id is treated the same as having no server trip, so no
        // request is made.
        if (serverTripId <= 0L) return ExistingAudioDownload.None
        val resp = guideApi.fetchMessageAudio(serverTripId, messageId)
        // Only clips with a non-blank public_id count. The same rule skips blank ids below, so
        // advertised and ingested stay comparable.
        val advertised = resp.clipList.count { it.public_id.isNotBlank() }
        // The flag is set from what the server lists, before any clip is ingested. A failed
        // download does not hide that clips exist.
        tripRepository.updateTurnHasServerAudioClips(turn.id, advertised > 0)
        var ingested = 0
        for (clip in resp.clipList) {
            val publicId = clip.public_id.trim()
            if (publicId.isEmpty()) continue
            if (handleChapterAudioReady(
                    localTripId = turn.tripId,
                    serverMessageId = messageId,
                    index = clip.index,
                    publicId = publicId,
                    durationMs = clip.duration_ms ?: 0L,
                    title = clip.title,
                )
            ) {
                ingested++
            }
        }
        // An incomplete response is tracked for a later check and returns before the repair and
        // recovery steps.
        if (!resp.complete) {
            guideRepository.trackPendingServerAudio(turn.tripId, messageId)
            return ExistingAudioDownload.Pending
        }
        if (repairMissingChapterAudioIfNeeded(turn, resp)) {
            return ExistingAudioDownload.Pending
        }
        if (ChatAudioActions.existingServerAudioRecovered(advertised, ingested)) {
            handleChapterAudioDone(turn.tripId, messageId, ok = true, failed = 0)
            return ExistingAudioDownload.Recovered
        }
        log.ui("download_audio_stale", "turnId=${turn.id} messageId=$messageId advertised=$advertised ingested=$ingested")
        // The flag is cleared only when nothing was ingested. A partial ingest leaves it set.
        if (ingested == 0) {
            tripRepository.updateTurnHasServerAudioClips(turn.id, false)
        }
        return ExistingAudioDownload.None
    }

    private enum class ExistingAudioDownload { Recovered, Pending, None }
}
