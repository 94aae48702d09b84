package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.model.validateForSave
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val context: Context,
    private val interviewRepository: InterviewRepository,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val voiceSession: VoiceSessionController,
    private val appSettings: AppSettingsRepository,
    private val locationTracker: LocationTracker,
    private val log: AppLogger,
) : ViewModel() {

    private val _phase = MutableStateFlow(CreateTourPhase.ModeChoice)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private val _reviewDraft = MutableStateFlow(TourDraft())
    private val _reviewValidation = MutableStateFlow(TourValidationResult())
    private val _handsFreeEnabled = MutableStateFlow(false)


    private var lastEnqueuedAudioPath: String? = null

    fun seekInterviewAudio(path: String, positionMs: Long) {
        interviewAudioQueue.seek(path, positionMs)
        // Repairs the message audio in the background; failures are only logged.
        viewModelScope.launch {
            runCatching { interviewRepository.repairMessageAudioOnPlayback(path) }
                .onFailure { log.ui("interview_audio_play_repair_fail", it.message ?: "") }
        }
    }

    fun stopInterviewAudio() {
        interviewAudioQueue.clear()
    }

    fun refreshInterviewAudioPosition() {
        interviewAudioQueue.refreshPosition()
    }

    fun setInterviewPlaybackSpeed(speed: Float) {
        viewModelScope.launch {
            appSettings.setPlaybackSpeed(speed)
        }
    }

    fun setGuideStyle(style: GuideStylePrefs) {
        viewModelScope.launch {
            appSettings.setGuideStyle(style)
        }
    }

    fun regenerateInterviewMessageAudio(turnId: Long) {
        viewModelScope.launch {
            runCatching { interviewRepository.regenerateMessageAudio(turnId) }
                .onFailure {
                    // Falls back to the generic message when the error carries none.
                    _message.value = it.message ?: context.getString(R.string.msg_could_not_create_audio)
                }
        }
    }

    fun deleteInterviewMessageAudio(turnId: Long) {
        viewModelScope.launch {
            // The queue is cleared before the audio is deleted, so the removed audio does not stay
            // queued.
            interviewAudioQueue.clear()
            interviewRepository.deleteMessageAudio(turnId)
        }
    }

    fun resendInterviewAfterServiceError() {
        // Resending only applies during the interview phase and when the interview is usable;
        // otherwise the call does nothing.
        if (_phase.value != CreateTourPhase.Interview) return
        if (!canUseInterview()) return
        // Any recording and queued audio are dropped, and the last enqueued path is reset, so
        // playback starts empty for the resent answer.
        discardActiveRecording()
        interviewAudioQueue.clear()
        lastEnqueuedAudioPath = null
        log.ui("interview_chat_resend", "")
        interviewRepository.resendLastFailedAnswer()
    }

    fun onInterviewRecordStart() {
        // Tap-to-speak is ignored in hands-free mode and outside the interview phase.
        if (_handsFreeEnabled.value) return
        if (_phase.value != CreateTourPhase.Interview) return
        if (!hasMicPermission()) {
            _message.value = context.getString(R.string.guide_mic_required_record)
            return
        }
        if (!canUseInterview(checkRecording = true)) return
        if (voiceSession.isRecording()) return
        // The mic is claimed with the tap-to-speak config before the session starts.
        claimMic(VoiceSessionConfig.interviewTapToSpeak)
        // If starting throws, the repository hears of a cancellation instead, so
        // onRecordingStarted runs only after a successful start.
        try {
            voiceSession.start("create_tour")
        } catch (_: Throwable) {
            interviewRepository.onRecordingCancelled()
            _message.value = context.getString(R.string.msg_could_not_start_mic)
            return
        }
        interviewRepository.onRecordingStarted()
    }

    fun onInterviewRecordStop() {
        finishTapRecording()
    }

    fun updateReviewDraft(draft: TourDraft) {
        _reviewDraft.value = draft
        // Re-validates only while errors are already shown, so they update or clear as the draft
        // is edited; otherwise the result is left as is.
        if (_reviewValidation.value.errors.isNotEmpty()) {
            _reviewValidation.value = validateForSave(draft, reviewDraftBaseline)
        }
    }

    fun discardPlanEdits() {
        // With no baseline the current draft is kept, but validation is still reset.
        reviewDraftBaseline?.let { _reviewDraft.value = it }
        _reviewValidation.value = TourValidationResult()
    }

    fun currentDeviceLocation(): DeviceLocation? = locationTracker.location.value

    private companion object
}
