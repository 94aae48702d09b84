package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GuideViewModel(
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val tourPlaybackSync: TourPlaybackSync,
    private val serverChapterAudio: ServerChapterAudioSync,
    private val log: AppLogger,
) : ViewModel() {

    /** Local turn ids whose audio clips are being regenerated. */
    private val _regeneratingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())

    /** Stores a chapter clip the server has made ready; returns false if it was not ingested. */
    internal suspend fun handleChapterAudioReady(
        localTripId: Long,
        serverMessageId: Long,
        index: Int,
        publicId: String,
        durationMs: Long,
        title: String,
    ): Boolean {
        // A null result means the clip was not ingested, so nothing else is updated and the caller
        // gets false.
        val result = serverChapterAudio.ingestChapter(
            localTripId = localTripId,
            serverMessageId = serverMessageId,
            index = index,
            publicId = publicId,
            durationMs = durationMs,
            title = title,
        ) ?: return false
        tourPlaybackSync.onLocalMessagesUpdated()
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        // The flag is written only when it is not already set, so repeated chapters for the same
        // turn skip the update.
        if (turn != null && !turn.hasServerAudioClips) {
            tripRepository.updateTurnHasServerAudioClips(turn.id, true)
        }
        // Only the first clip hands the guide to the repository; later clips just extend a
        // playlist that may already be loaded.
        if (result.isFirstClip) {
            // A blank summary falls back to "Guide".
            val summary = result.requestSummary.ifBlank { "Guide" }
            guideRepository.onServerChapterReady(
                guideId = result.guideId,
                requestSummary = summary,
                audioPath = result.playPath,
            )
        } else {
            // The player state is read and the playlist reconciled on the main thread, and only
            // when the player already holds this path.
            withContext(Dispatchers.Main) {
                if (guideAudioPlayer.state.value.audioPath == result.playPath) {
                    guideAudioPlayer.reconcilePlaylist(result.playPath)
                }
            }
        }
        return true
    }

    /** Marks a message's chapter audio complete and refreshes the playlist if that audio is playing. */
    private suspend fun handleChapterAudioDone(
        localTripId: Long,
        serverMessageId: Long,
        ok: Boolean,
        failed: Int,
    ) {
        val playPath = serverChapterAudio.markComplete(localTripId, serverMessageId)
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        guideRepository.onServerChapterAudioDone(
            turnId = turn?.id,
            serverMessageId = serverMessageId,
        )
        // Assigning a new set emits to collectors; with no matching turn the set is left
        // unchanged.
        turn?.id?.let { turnId ->
            _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - turnId
        }
        // Logged only when the run was not ok and at least one clip failed.
        if (!ok && failed > 0) {
            log.ui("chapter_audio_partial", "messageId=$serverMessageId failed=$failed")
        }
        (playPath ?: turn?.audioPath)?.let { path ->
            withContext(Dispatchers.Main) {
                // Uses the path from markComplete, or the turn's own audio path when that is null.
                if (guideAudioPlayer.state.value.audioPath == path) {
                    guideAudioPlayer.reconcilePlaylist(path)
                }
            }
        }
        tourPlaybackSync.onLocalMessagesUpdated()
    }
}
