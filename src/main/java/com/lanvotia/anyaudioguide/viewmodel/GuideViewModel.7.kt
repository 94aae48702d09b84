package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatAudioActions
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuideViewModel : ViewModel() {
    private val context: Context
    private val tripRepository: TripRepository
    private val guideRepository: GuideRepository
    private val guideApi: GuideApi
    private val tourPlaybackSync: TourPlaybackSync
    private val serverChapterAudio: ServerChapterAudioSync
    private val log: AppLogger
    internal val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val chatMessages: StateFlow<List<ChatMessageItem>>
    private val _regeneratingAudioTurnIds: MutableStateFlow<Set<Long>>

    private companion object

    /**
     * Builds a title and body joined by a newline for each failure, except Blank, which shows one
     * line. Any failure not listed gets the generic title and body.
     */
    private fun joinFailureText(failure: JoinFailure): String = when (failure) {
        JoinFailure.Blank -> context.getString(R.string.trip_setup_invite_code_error)
        JoinFailure.WrongLength ->
            context.getString(R.string.join_invalid_title) + "\n" +
                context.getString(R.string.join_invalid_length_body)
        JoinFailure.InvalidInvite -> {
            context.getString(R.string.join_invalid_title) + "\n" +
                context.getString(R.string.join_invalid_old_body)
        }
        JoinFailure.Banned -> context.getString(R.string.join_banned_title) + "\n" +
            context.getString(R.string.join_banned_body)
        JoinFailure.Full -> context.getString(R.string.join_full_title) + "\n" +
            context.getString(R.string.join_full_body)
        else -> context.getString(R.string.join_other_title) + "\n" +
            context.getString(R.string.join_other_body)
    }

    private fun resumeIncompleteGuideAudio(audioPath: String?) {
        // Only a playlist path is read as a playlist; a single-file path or null leaves playlist
        // null.
        val playlist = if (GuideAudioPlaylist.isPlaylistPath(audioPath) && audioPath != null) {
            GuideAudioPlaylist.read(File(audioPath))
        } else {
            null
        }
        // The turn is found by its audio path, so a path no message owns does nothing.
        val turn = chatMessages.value.firstOrNull { it.audioPath == audioPath } ?: return
        val plannedClipCount = turn.plannedAudioClipCount
        val localPlayable = ChatAudioActions.localPlayableClipCount(audioPath)
        val localComplete = ChatAudioActions.isLocalPlaylistComplete(audioPath)
        // Skip the server round-trip when the local clips already cover the planned count or the
        // playlist is marked complete.
        if (!ChatAudioActions.shouldReconcileServerAudioOnPlay(
                plannedAudioClipCount = plannedClipCount,
                localPlayableClipCount = localPlayable,
                localPlaylistComplete = localComplete,
            )
        ) {
            log.ui("resume_audio_local_complete", "turnId=${turn.id} expected=$plannedClipCount have=$localPlayable")
            return
        }
        val turnId = turn.id
        // This check avoids launching at all; the one inside the coroutine repeats it because
        // another launch may have claimed the id before this one starts.
        if (turnId in _regeneratingAudioTurnIds.value) return
        viewModelScope.launch {
            if (turnId in _regeneratingAudioTurnIds.value) return@launch
            _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value + turnId
            // Stays marked as regenerating while server audio is pending or being repaired
            var releaseTurnId = true
            try {
                val freshTurn = tripRepository.getTurn(turnId) ?: return@launch
                if (freshTurn.role != "assistant") return@launch
                val serverMessageId = freshTurn.serverMessageId ?: return@launch
                val remoteTripId = _activeTrip.value?.serverTripId ?: return@launch
                // Non-positive ids mean the turn or trip has no server counterpart yet.
                if (serverMessageId <= 0 || remoteTripId <= 0) return@launch
                // A non-playlist path is logged as one clip.
                log.ui(
                    "resume_audio_reconcile",
                    "turnId=$turnId messageId=$serverMessageId haveClips=${playlist?.clips?.size ?: 1}",
                )
                val response = guideApi.fetchMessageAudio(remoteTripId, serverMessageId)
                response.clipList.forEach { clip ->
                    val audioId = clip.public_id.trim()
                    if (audioId.isNotEmpty()) {
                        serverChapterAudio.ingestChapter(
                            tripId = freshTurn.tripId,
                            serverMessageId = serverMessageId,
                            chapterIndex = clip.index,
                            audioPublicId = audioId,
                            durationMs = clip.duration_ms ?: 0L,
                            chapterTitle = clip.title,
                        )
                    }
                }
                if (!response.complete) {
                    guideRepository.trackPendingServerAudio(freshTurn.tripId, serverMessageId)
                    // Keeps the id claimed so later resume calls don't start another reconcile
                    // while audio is still pending.
                    releaseTurnId = false
                } else if (repairMissingChapterAudioIfNeeded(freshTurn, response)) {
                    releaseTurnId = false
                } else {
                    val playbackPath = serverChapterAudio.markComplete(freshTurn.tripId, serverMessageId)
                        ?: freshTurn.audioPath
                    if (playbackPath != null) {
                        // Playback is resumed on the main thread.
                        withContext(Dispatchers.Main) {
                            resumeGuideAudioOnMain(this@GuideViewModel, playbackPath)
                        }
                    }
                }
                // This runs in all three branches, including pending and repair.
                tourPlaybackSync.onLocalMessagesUpdated()
                log.ui("resume_audio_ok", "turnId=$turnId clips=${response.clipList.size} complete=${response.complete}")
            } catch (e: ApiException) {
                log.error(AppLogger.Area.UI, "resume_audio_fail", e.message ?: "", e)
                if (e.budgetExceeded) playBudgetExhaustedNotice(e)
            } catch (e: Exception) {
                log.error(AppLogger.Area.UI, "resume_audio_fail", e.message ?: "", e)
            } finally {
                // On failure or early return the id is released, so a later play can retry.
                if (releaseTurnId) {
                    _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - turnId
                }
            }
        }
    }
}
