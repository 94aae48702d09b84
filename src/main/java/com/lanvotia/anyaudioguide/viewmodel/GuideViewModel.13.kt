package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.pipeline.BudgetExhaustedCopy
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatGuideBinding
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

class GuideViewModel(
    appContext: Context,
    private val tripRepository: TripRepository
) : ViewModel() {

    private val context = appContext
    private val guideAudioPlayer = GuideAudioPlayer(context)
    private val cannedIntroPlayer = CannedIntroPlayer(context)

    private val log = AppLogger(context, BuildConfig.DEBUG)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private companion object

    /**
     * Deletes the audio saved for an assistant turn and its guide, and clears the stored
     * audio paths of both.
     */
    fun deleteMessageAudio(turnId: Long) {
        viewModelScope.launch {
            // A missing turn, or one whose role is not "assistant", ends the call with nothing
            // deleted and no paths cleared.
            val turn = tripRepository.getTurn(turnId) ?: return@launch
            if (turn.role != "assistant") return@launch

            val path = turn.audioPath
            // Stop playback first when the player is on this clip, so the file is not deleted
            // while it is still playing.
            if (path != null && guideAudioPlayer.state.value.audioPath == path) {
                guideAudioPlayer.stop()
            }

            val guides = tripRepository.getGuides(turn.tripId)
            val guide = resolveGuideForTurn(turn, guides)
            val guidesDir = File(context.filesDir, "guides")
            // Deleting by guide id removes every clip of the guide; the turn's own path is deleted
            // separately below because it may not belong to any guide.
            if (guide != null) {
                GuideAudioPlaylist.deleteAllForGuide(guidesDir, guide.id)
                tripRepository.updateGuideAudioPath(guide.id, null)
            }
            if (path != null) {
                GuideAudioPlaylist.deleteAtPath(path)
            }

            // Also delete the turn-only fallback clip.
            File(guidesDir, "turn_${turnId}.mp3").delete()
            tripRepository.updateTurnAudioPath(turnId, null)
            log.ui(
                "delete_audio_ok",
                "turnId=$turnId guideId=${guide?.id} path=$path"
            )
        }
    }

    private suspend fun resolveGuideForTurn(
        turn: ConversationTurnEntity,
        guides: List<GuideEntity>
    ): GuideEntity? {
        // associateBy keeps the last guide for a repeated key, so when two guides share an audio
        // path, summary, text or id, the later one in the list wins.
        val guideByAudioPath = guides
            .filter { it.audioPath != null }
            .associateBy { it.audioPath!! }
        val guideByUserMessage = guides
            .filter { it.requestSummary.isNotBlank() }
            .associateBy { it.requestSummary }
        val guideByAssistantText = guides
            .filter { it.responseText.isNotBlank() }
            .associateBy { it.responseText }
        val guideByConversationTurnId = guides
            .filter { it.conversationTurnId != null }
            .associateBy { it.conversationTurnId!! }
        val guideByServerMessageId = guides
            .filter { it.serverMessageId != null }
            .associateBy { it.serverMessageId!! }
        // The latest user turn after this turn in the recent history, newest first.
        val previousUserTurnId = tripRepository.getRecentTurns(turn.tripId, 200)
            .asReversed()
            .asSequence()
            .takeWhile { it.id != turn.id }
            .lastOrNull { it.role == "user" }
            ?.id
        // If the turn is not among the 200 recent turns, takeWhile never stops, and the id comes
        // from the user turn nearest the oldest end of that window.
        return ChatGuideBinding.resolveGuide(
            turn = turn,
            guideByAudioPath = guideByAudioPath,
            guideByUserMessage = guideByUserMessage,
            guideByAssistantText = guideByAssistantText,
            guideByConversationTurnId = guideByConversationTurnId,
            nextUserTurnIdAfterGuide = previousUserTurnId,
            guideByServerMessageId = guideByServerMessageId
        )
    }

    private suspend fun playBudgetExhaustedNotice(
        fallbackError: ApiException? = null
    ) {
        val text = BudgetExhaustedCopy.message(context, fallbackError)
        val clip = cannedIntroPlayer.prepareCached(CannedIntroKind.BudgetExhausted)
        // The text is shown even when no cached clip could be prepared; audio plays only if a clip
        // exists.
        _message.value = text
        clip?.let { prepared ->
            guideAudioPlayer.play(
                audioPath = prepared.audioFile.absolutePath,
                title = context.getString(R.string.media_budget_notice),
                artist = context.getString(R.string.media_brand_name)
            )
        }
    }

}
