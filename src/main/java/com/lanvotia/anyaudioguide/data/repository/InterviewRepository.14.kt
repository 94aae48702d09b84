package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.domain.pipeline.BudgetExhaustedCopy
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class InterviewRepository @Inject constructor(
    private val context: Context,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val voiceSession: VoiceSessionController,
    private val voiceClipUploader: VoiceClipUploader,
) {
    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()

    /**
     * Volatile so a mute change from another thread is seen by the next playback decision.
     */
    @Volatile
    private var audioMuted: Boolean = false

    var tripId: Long? = null
        private set

    internal suspend fun handleBudgetExhausted(error: ApiException? = null) {
        val text = BudgetExhaustedCopy.message(context, error)
        // A null result means no cached audio; the message still goes to chat with a null
        // audioPath.
        val canned = cannedIntroPlayer.prepareCached(CannedIntroKind.BudgetExhausted)
        _message.value = text
        appendMessage(
            ChatMessageItem(
                role = "assistant",
                text = text,
                audioPath = canned?.audioFile?.absolutePath,
            ),
        )
        // Spoken playback needs both a prepared clip and unmuted audio. Otherwise the text stays
        // in the chat and hands-free listening resumes, so the pipeline never waits on audio that
        // won't play.
        if (canned != null && !audioMuted) {
            setState(InterviewPipelineState.Speaking(text, canned.audioFile.absolutePath))
        } else {
            resumeHandsFreeListening()
        }
    }

    internal suspend fun handleServiceTrouble() {
        val variant = GuideServiceUnavailable.pickServiceTrouble(context)
        val canned = cannedIntroPlayer.prepareServiceTrouble(variant.index)
        _message.value = variant.combined
        appendMessage(
            ChatMessageItem(
                role = "assistant",
                text = variant.combined,
                audioPath = canned?.audioFile?.absolutePath,
            ),
        )
        // Same rule as the budget case: speak only with a prepared clip and unmuted audio, else
        // resume listening.
        if (canned != null && !audioMuted) {
            setState(InterviewPipelineState.Speaking(variant.combined, canned.audioFile.absolutePath))
        } else {
            resumeHandsFreeListening()
        }
    }

    private data class PendingUserAudio(
        val text: String,
        val audioPath: String,
        val createdAt: Long,
    )

    /**
     * Clips that are missing or under MIN_AUDIO_UPLOAD_BYTES (2048 bytes) count as unusable.
     */
    private fun isUsableAudioFile(audioFile: File): Boolean =
        audioFile.exists() && audioFile.length() >= MIN_AUDIO_UPLOAD_BYTES

    private fun uploadVoiceClipResearch(
        audioFile: File,
        speechPresence: SpeechPresenceAnalyzer.Result,
        appTranscript: String? = null,
        sherpaTranscript: String? = null,
        sttEngine: String? = null,
    ) {
        voiceClipUploader.uploadAsync(
            audioFile = audioFile,
            metrics = voiceSession.lastCaptureMetrics,
            speechPresence = speechPresence,
            clipType = "interview",
            null,
            appTranscript = appTranscript,
            sherpaTranscript = sherpaTranscript,
            sttEngine = sttEngine,
        )
    }

    /**
     * Returns true when the transcript was garbled and has been handled here. False means the
     * caller should go on processing it.
     */
    private fun rejectTranscription(
        transcription: String,
        afterSilenceStop: Boolean,
        handsFree: Boolean,
    ): Boolean {
        if (!TranscriptionValidator.isGarbled(transcription)) return false
        // In hands-free mode a garbled transcript is dropped without a prompt, and listening
        // simply restarts.
        if (handsFree) {
            resumeHandsFreeListening()
            return true
        }
        setRecoverableError(context.getString(R.string.stt_abort_try_speaking_again))
        return true
    }

    /**
     * Throws IllegalStateException while tripId is still null.
     */
    internal fun requireTripId(): Long = checkNotNull(tripId) { "Interview trip id required" }

    // Emoji variation selectors are stripped so both thumbs-up presentations compare equal.
    private fun String.isThumbsUpOnly(): Boolean =
        trim().replace("\uFE0F", "").replace("\uFE0E", "") == "\uD83D\uDC4D"

    companion object {
        private const val MIN_AUDIO_UPLOAD_BYTES = 2048L
    }
}
