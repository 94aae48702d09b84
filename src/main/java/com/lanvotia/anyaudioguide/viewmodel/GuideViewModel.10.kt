package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val guideApi: GuideApi,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val appSettings: AppSettingsRepository,
    private val serverChapterAudio: ServerChapterAudioSync,
    private val log: AppLogger,
) : ViewModel() {
    private val _regeneratingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())

    private val _message = MutableStateFlow<String>("")
    val message: StateFlow<String> = _message.asStateFlow()

    fun regenerateMessageAudio(turnId: Long, playWhenReady: Boolean) {
        // A turn already in the set is ignored, so repeated taps do not start a second
        // regeneration for the same turn.
        if (_regeneratingAudioTurnIds.value.contains(turnId)) return
        viewModelScope.launch {
            _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value + turnId
            // While true, the turn stays marked as regenerating after this coroutine ends.
            var keepLoading = false
            try {
                val turn = tripRepository.getTurn(turnId)
                if (turn == null || turn.role != "assistant") return@launch
                val serverMessageId = turn.serverMessageId
                // A null or non-positive server id means the turn was never synced, so the server
                // cannot regenerate it.
                if (serverMessageId == null || serverMessageId <= 0L) {
                    _message.value = context.getString(R.string.msg_cannot_regenerate_unsynced)
                    return@launch
                }
                // A blank path, or a path whose file no longer exists, counts as having no local
                // audio.
                val hasLocalFile =
                    turn.audioPath
                        ?.takeIf { it.isNotBlank() }
                        ?.let { File(it).exists() } == true
                if (!hasLocalFile) {
                    log.ui("download_audio_try", "turnId=$turnId serverMessageId=$serverMessageId playWhenReady=$playWhenReady")
                    // Recovered ends without regenerating. Pending keeps the turn marked. Only
                    // None falls through to a server regeneration.
                    when (downloadExistingChapterAudio(turn)) {
                        ExistingAudioDownload.Recovered -> return@launch
                        ExistingAudioDownload.Pending -> {
                            keepLoading = true
                            return@launch
                        }
                        ExistingAudioDownload.None -> Unit
                    }
                }
                val voice = appSettings.getTtsVoice()
                log.ui(
                    "regen_audio_server",
                    "turnId=$turnId serverMessageId=$serverMessageId voice=$voice playWhenReady=$playWhenReady",
                )
                // Playback stops only if the player holds this turn's old file, because that path
                // is cleared below.
                turn.audioPath?.let { oldPath ->
                    if (guideAudioPlayer.state.value.audioPath == oldPath) {
                        guideAudioPlayer.stop()
                    }
                }
                // Local audio for the message is cleared and the paths are nulled before the
                // request, so no turn or guide keeps the old path.
                serverChapterAudio.clearLocalForMessage(turn.tripId, serverMessageId)
                tripRepository.updateTurnAudioPath(turnId, null)
                val guide = resolveGuideForTurn(turn, tripRepository.getGuides(turn.tripId))
                guide?.let { tripRepository.updateGuideAudioPath(it.id, null) }
                guideApi.regenerateMessageAudio(turn.tripId, serverMessageId, voice)
                guideRepository.trackPendingServerAudio(turn.tripId, serverMessageId)
                // The turn stays marked as regenerating once the server accepts the request. This
                // coroutine never clears the mark in that case.
                keepLoading = true
            } catch (e: ApiException) {
                log.error(AppLogger.Area.UI, "regen_audio_fail", e.message ?: "", e)
                // Budget failures play a notice instead of setting the message.
                if (e.budgetExceeded) {
                    playBudgetExhaustedNotice(e)
                } else {
                    _message.value = e.message ?: context.getString(R.string.msg_could_not_create_audio)
                }
            } catch (e: Exception) {
                log.error(AppLogger.Area.UI, "regen_audio_fail", e.message ?: "", e)
                _message.value = e.message ?: context.getString(R.string.msg_could_not_create_audio)
            } finally {
                // Early returns and failures clear the mark here.
                if (!keepLoading) {
                    _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - turnId
                }
            }
        }
    }

    private enum class ExistingAudioDownload {
        Recovered,
        Pending,
        None,
    }

}
