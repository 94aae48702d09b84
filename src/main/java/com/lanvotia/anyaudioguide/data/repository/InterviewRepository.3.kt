package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.CannedIntroScripts
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.usecase.RunInterviewTurnUseCase
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class InterviewRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val runInterviewTurn: RunInterviewTurnUseCase,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val log: AppLogger
) {
    private val _state = MutableStateFlow<InterviewPipelineState>(InterviewPipelineState.Idle)
    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _draft = MutableStateFlow(TourDraft())
    private val submitGeneration = AtomicInteger(0)

    private var interviewCompletePending = false

    private var tripId: Long? = null

    /** Set on entering the interview; passed along with each interview turn. */
    var runId: String? = null
        private set

    fun startInterview(
        initialDraft: TourDraft,
        isEditing: Boolean,
        tripId: Long?,
        /** Trip already has messages; user tapped Interview from a review screen. */
        loadHistory: Boolean = false
    ) {
        this.tripId = tripId
        val current = _state.value
        // Only an Idle or Errored pipeline can start a run; calls made while a run is active are
        // ignored.
        if (current !is InterviewPipelineState.Idle && current !is InterviewPipelineState.Error) return
        runId = log.newRunId()
        interviewCompletePending = false
        // Rows from any earlier trip are cleared before observing this trip's conversation.
        _messages.value = emptyList()
        observeConversation(tripId)
        _draft.value = initialDraft
        startJob {
            ensureTripRealtime()
            if (loadHistory || isEditing) {
                hydrateMessagesFromLocal(requireTripId())
            }
            // Opening from a review screen only reloads history and waits for the user. Editing
            // also asks the assistant for its next turn.
            if (isEditing || loadHistory) {
                if (loadHistory) {
                    setState(InterviewPipelineState.Listening)
                    log.ui("interview_await_user_from_review", "tripId=${requireTripId()} history=${_messages.value.size}")
                    return@startJob
                }
                setState(InterviewPipelineState.Processing)
                // Ephemeral rows are left out of the history sent with the turn.
                val history = _messages.value
                    .filter { !isEphemeralRow(it.id) }
                    .map { TurnDto(it.role, it.text) }
                // Counts user rows only; three user and three assistant rows give a count of 3.
                val turnCount = history.count { it.role == "user" }
                val result = runInterviewTurn(
                    tripId = requireTripId(),
                    history = history,
                    currentDraft = _draft.value.toDto(),
                    turnCount = turnCount,
                    isOpeningTurn = history.isEmpty(),
                    allowTranscriptResume = isEditing || history.isNotEmpty(),
                    runId = runId,
                    enableTts = !audioMuted
                )
                // The generation is read after the turn returns, not when it was requested.
                handleAssistantTurn(result, submitGeneration.get())
            } else {
                // When muted, a text-only script is used. No audio file is recorded and Speaking
                // is skipped.
                if (!audioMuted) {
                    val intro = cannedIntroPlayer.prepareRandom(CannedIntroKind.TourSetup)
                    val openText = intro.text
                    val openPath = intro.audioFile.absolutePath
                    recordOpeningMessage(openText, openPath)
                    setState(InterviewPipelineState.Speaking(openText, openPath))
                    log.ui("interview_canned_open", "index=${intro.index}")
                } else {
                    val (index, text) = CannedIntroScripts.pickRandom(
                        CannedIntroKind.TourSetup,
                        context
                    )
                    recordOpeningMessage(text, null)
                    resumeAfterAssistantText()
                    log.ui("interview_canned_open_muted", "index=$index")
                }
            }
        }
    }

    fun resumeIncompleteInterview(tripId: Long, draft: TourDraft) {
        this.tripId = tripId
        val current = _state.value
        // Same Idle/Error guard as startInterview.
        if (current !is InterviewPipelineState.Idle && current !is InterviewPipelineState.Error) return
        runId = log.newRunId()
        interviewCompletePending = false
        _messages.value = emptyList()
        observeConversation(tripId)
        _draft.value = draft
        startJob {
            ensureTripRealtime()
            // Resuming never asks the assistant for a turn; it reloads stored rows and waits in
            // Listening.
            hydrateMessagesFromLocal(tripId)
            setState(InterviewPipelineState.Listening)
            log.ui("interview_resume_incomplete", "tripId=$tripId history=${_messages.value.size}")
        }
    }

}
