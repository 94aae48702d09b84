package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val interviewRepository: InterviewRepository,
    private val tripRepository: TripRepository,
    private val voiceSession: VoiceSessionController,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val locationTracker: LocationTracker,
    private val tripSync: TripSync,
    private val log: AppLogger,
    private val turnQueue: GuideTurnQueue,
) : ViewModel() {

    private var editingTripId: Long? = null
    private var planningTripId: Long? = null
    private var userAnsweredInterview = false

    var lastEnqueuedAudioPath: String? = null
    private var interviewStarted = false

    private val _phase = MutableStateFlow(CreateTourPhase.Interview)
    val phase: StateFlow<CreateTourPhase> = _phase.asStateFlow()

    private val _reviewDraft = MutableStateFlow(TourDraft())

    private val _handsFreeEnabled = MutableStateFlow(false)

    private val _ttsSuppressed = MutableStateFlow(false)

    private companion object

    fun createTour(onComplete: ((Long) -> Unit)? = null) {
        saveTour(onComplete)
    }

    /** Cancels the interview and releases the voice, location and audio resources it used. */
    fun cancelInterview() {
        _handsFreeEnabled.value = false
        _ttsSuppressed.value = false
        applyEffectiveMute()
        turnQueue.clear()
        discardActiveRecording()
        voiceSession.release("create_tour")
        locationTracker.release("interview")
        interviewAudioQueue.clear()
        interviewRepository.cancelInterview()
        applyEffectiveMute()
        interviewStarted = false
        lastEnqueuedAudioPath = null
    }

    /**
     * Abandons a new (non-editing) create. If the user answered the interview or the trip
     * is already marked as an incomplete interview, the draft is kept as an incomplete trip;
     * otherwise the placeholder trip is deleted remotely and locally.
     */
    fun abandonUnansweredCreate() {
        // An existing trip being edited is never abandoned or deleted here.
        if (editingTripId != null) return
        val id = planningTripId ?: return
        // Capture everything needed synchronously before mutating state.
        val phaseValue = _phase.value
        // The live draft sits in the interview repository only during the Interview phase; after
        // that the review draft holds the edits.
        val draftSnapshot =
            if (phaseValue == CreateTourPhase.Interview) interviewRepository.draft.value
            else _reviewDraft.value
        // Read here because the coroutine runs later, after cancelInterview or a new create may
        // have changed this flag.
        val finishedInterview = userAnsweredInterview
        // Cleared before the coroutine starts, so a repeated call returns at the null check
        // instead of persisting or deleting the same trip twice.
        planningTripId = null
        viewModelScope.launch {
            val trip =
                tripRepository.getTrip(id) ?: return@launch
            val answeredOrUsedResume =
                finishedInterview || trip.interviewIncomplete
            if (answeredOrUsedResume) {
                // The user talked to the tour planner. Do not delete the incomplete trip.
                runCatching { persistIncompleteCreate(id, draftSnapshot, phaseValue) }
                log.ui("keep_incomplete_interview", "tripId=$id")
            } else {
                val serverId = trip.serverTripId
                // A thrown error counts as not deleted remotely.
                val remoteDeleted =
                    runCatching { tripSync.deleteRemote(serverId) }
                        .getOrDefault(false)
                // The local trip is deleted even when the remote delete failed.
                runCatching { tripRepository.deleteTrip(id) }
                // Local links to the server trip are removed only after the server confirmed its
                // delete.
                if (remoteDeleted) {
                    runCatching { tripSync.deleteLocalLinksTo(serverId, id) }
                }
                log.ui("abandon_unanswered_create", "tripId=$id")
            }
        }
    }

}
