package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.model.clampedForSave
import com.lanvotia.anyaudioguide.domain.model.validateForSave
import com.lanvotia.anyaudioguide.domain.model.withDerivedDayNumbers
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.trip.ReviewLeaveToChat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val context: Context,
    private val appSettings: AppSettingsRepository,
    private val interviewRepository: InterviewRepository,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val guideApi: GuideApi,
    private val log: AppLogger,
) : ViewModel() {

    private var editingTripId: Long? = null
    private var interviewStarted = false
    private var lastEnqueuedAudioPath: String? = null
    private var muteUntilSeedSubmitted = false
    private var pendingSeedText: String? = null
    private var planningTripId: Long? = null
    private var seedSubmitted = false

    val interviewState = interviewRepository.state

    private val _phase = MutableStateFlow(CreateTourPhase.Setup)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private val _reviewDraft = MutableStateFlow(TourDraft())
    private val _reviewValidation = MutableStateFlow(TourValidationResult())
    private val _validationFocusNonce = MutableStateFlow(0)
    private val _mode = MutableStateFlow<TourSetupMode?>(null)
    private var preferAutoMic = false
    private val _handsFreeEnabled = MutableStateFlow(false)
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)
    private val _ttsSuppressed = MutableStateFlow(false)
    private val _audioMuted = MutableStateFlow(false)
    private val _planBusy = MutableStateFlow(false)

    private val turnQueue = GuideTurnQueue(
        interviewRepository = interviewRepository,
        interviewState = interviewState,
        scope = viewModelScope,
        log = log,
        context = context,
        onBusyChange = { _planBusy.value = it },
        onMessage = { _message.value = it },
        onErrorLoopGuard = { setupText ->
            _phase.value = CreateTourPhase.Review
            lastEnqueuedAudioPath = null
            _message.value = setupText
        },
    )

    private fun applyEffectiveMute() {
        // Guide audio only plays in full sound mode while TTS is not suppressed.
        val muted = if (_guideSoundMode.value == GuideSoundMode.Full && !_ttsSuppressed.value) {
            false
        } else {
            true
        }
        // Compare before writing so the queue is cleared and the change logged only when mute
        // actually changes, not on every call.
        val changed = _audioMuted.value != muted
        _audioMuted.value = muted
        interviewRepository.setAudioMuted(muted)
        if (muted && changed) {
            interviewAudioQueue.clear()
            lastEnqueuedAudioPath = null
            // Muting mid-speech drops the queued audio, so the Speaking state is closed by hand to
            // move the pipeline on.
            if (interviewState.value is InterviewPipelineState.Speaking) {
                onGuideSpeechFinished()
            }
        }
        if (changed) {
            log.ui(
                "create_tour_sound",
                "mode=${_guideSoundMode.value.persistValue} suppressed=${_ttsSuppressed.value} muted=$muted",
            )
        }
    }

    private fun maybeSubmitPendingSeed() {
        val q = pendingSeedText ?: return
        // The seed is held until the Interview phase and sent once; the flag is set and the text
        // cleared before submitting so a re-entrant call cannot send it twice.
        if (seedSubmitted || _phase.value != CreateTourPhase.Interview) return
        seedSubmitted = true
        pendingSeedText = null
        log.ui("dashboard_seed_submit", "chars=${q.length}")
        // A live recording or queued guide audio would compete with the typed seed, so both are
        // dropped first.
        discardActiveRecording()
        interviewAudioQueue.clear()
        lastEnqueuedAudioPath = null
        markInterviewAnswered()
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                turnQueue.nextEphemeralId(),
                planningTripId ?: editingTripId ?: 0L,
                null,
                q,
            ),
        )
        // Audio held muted until the seed went out is restored now, and hands-free turns on only
        // if auto mic was preferred.
        if (muteUntilSeedSubmitted) {
            muteUntilSeedSubmitted = false
            setAudioMuted(false)
            if (preferAutoMic) _handsFreeEnabled.value = true
        }
    }

    fun ensureInterviewStarted() {
        if (interviewStarted || !canUseInterview(true)) return
        // Set before launching so a second call during the coroutine cannot start another
        // interview.
        interviewStarted = true
        viewModelScope.launch {
            maybeAcquireInterviewGps()
            _handsFreeEnabled.value = !_ttsSuppressed.value && preferAutoMic
            interviewRepository.startInterview(null, _mode.value == TourSetupMode.Edit, ensureInterviewTripId(), false)
        }
    }

    fun startConversationFromReview() {
        if (_planBusy.value) return
        val processing = interviewState.value is InterviewPipelineState.Processing
        if (!ReviewLeaveToChat.mayStart(guideApi.isSignedIn(), processing)) {
            // A Processing state blocks silently; only the signed-out case shows a message.
            if (!guideApi.isSignedIn()) {
                _message.value = context.getString(R.string.msg_sign_in_continue)
            }
            return
        }
        saveReviewPlan { openConversationAfterPlanSaved() }
    }

    private fun openConversationAfterPlanSaved() {
        // The running interview is cancelled first so the new one starts from the saved review
        // draft.
        cancelInterview()
        _phase.value = CreateTourPhase.Interview
        interviewStarted = true
        viewModelScope.launch {
            maybeAcquireInterviewGps() // opening location check
            _handsFreeEnabled.value = appSettings.handsFreeDefault.first()
            interviewRepository.startInterview(_reviewDraft.value, _mode.value == TourSetupMode.Edit, ensureInterviewTripId(), true)
        }
    }

    fun saveReviewPlan(onSaved: (() -> Unit)? = null) {
        if (_planBusy.value) return
        // The draft is clamped and day numbers derived before validating, so the saved draft is
        // exactly the one that passed.
        val draft = _reviewDraft.value.clampedForSave().withDerivedDayNumbers()
        val validation = draft.validateForSave(getReviewDraftBaseline())
        if (!validation.ok) {
            _reviewValidation.value = validation
            // Bumping the nonce re-triggers focus even when the validation result equals the
            // previous one.
            _validationFocusNonce.value++
            return
        }
        _reviewDraft.value = draft
        _reviewValidation.value = TourValidationResult()
        viewModelScope.launch {
            _planBusy.value = true
            try {
                persistReviewDraft(draft)
                // A caller-supplied follow-up replaces the plan-saved message.
                if (onSaved != null) onSaved() else _message.value = context.getString(R.string.msg_plan_saved)
            } catch (e: Exception) {
                log.warn(AppLogger.Area.NETWORK, "review_plan_save_failed", e.message ?: "error")
                _message.value = context.getString(R.string.msg_could_not_save_plan)
            } finally {
                // Cleared in finally so a failed save never leaves the screen stuck busy.
                _planBusy.value = false
            }
        }
    }

}
