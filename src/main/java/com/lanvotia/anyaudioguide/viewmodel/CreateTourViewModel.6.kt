package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.clampedForSave
import com.lanvotia.anyaudioguide.domain.model.withDerivedDayNumbers
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val context: Context,
    private val log: AppLogger,
    private val interviewRepository: InterviewRepository,
    private val voiceSession: VoiceSessionController,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val locationTracker: LocationTracker
) : ViewModel() {

    /** When set, saving updates this trip instead of creating a new local trip. */
    private var editingTripId: Long? = null
    private val _phase = MutableStateFlow<CreateTourPhase>(CreateTourPhase.Interview)
    
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _reviewDraft = MutableStateFlow(TourDraft())
    
    private val _handsFreeEnabled = MutableStateFlow(true)
    private var interviewStarted = false
    private var lastEnqueuedAudioPath: String? = null
    private val _planBusy = MutableStateFlow(false)

    /** Whether the user has answered the interview; saving the review plan also sets it. */
    private var userAnsweredInterview = false
    private var planningTripId: Long? = null

    /** Saves the place editor's draft to Room and syncs it to the server, then calls [onSaved]. */
    fun persistPlaceEditor(onSaved: () -> Unit) {
        // A save already running makes this return without saving or calling onSaved.
        if (_planBusy.value) return
        // The clamped draft with derived day numbers replaces the review draft, so the editor
        // shows exactly what gets saved.
        val draft = _reviewDraft.value.clampedForSave().withDerivedDayNumbers()
        _reviewDraft.value = draft
        viewModelScope.launch {
            _planBusy.value = true
            try {
                persistReviewDraft(draft)
                onSaved()
            } catch (e: Exception) {
                log.warn(AppLogger.Area.NETWORK, "place_editor_save_failed", e.message ?: "error")
                _message.value = context.getString(R.string.msg_could_not_save_plan)
            } finally {
                _planBusy.value = false
            }
        }
    }

    private suspend fun persistReviewDraft(draft: TourDraft): Long {
        // Trip precedence is the edited trip, then the planning trip, then the interview trip.
        // With none, this throws, and the caller shows the save-failed message.
        val tripId = editingTripId ?: planningTripId ?: ensureInterviewTripId()
            ?: error("No trip to save")
        userAnsweredInterview = true
        tripRepository.updateTripFromDraft(tripId, draft)
        // Only trips not opened for editing are marked as an interview in progress.
        if (editingTripId == null) {
            tripRepository.markInterviewInProgress(tripId, 1)
        }
        // Server sync failures are only logged; the local save still counts.
        runCatching {
            tripSync.ensureServerTripId(tripId)
            tripSync.syncPayload(tripId, draft.toDto())
        }.onFailure { e ->
            log.warn(AppLogger.Area.NETWORK, "review_plan_sync_failed", e.message ?: "error")
        }
        // Reloading from Room makes the review draft match what was stored. Resetting the baseline
        // afterwards leaves no pending changes.
        loadReviewDraftFromRoom(tripId)
        setReviewDraftBaseline(_reviewDraft.value)
        return tripId
    }

    fun confirmTourFromInterview() {
        // Only acts in the Interview phase, so repeated calls after the switch do nothing.
        if (_phase.value != CreateTourPhase.Interview) return
        val draft = interviewRepository.draft.value
        _reviewDraft.value = draft
        setReviewDraftBaseline(draft)
        _handsFreeEnabled.value = false
        discardActiveRecording()
        // Queued audio, the voice session, location and the interview are all stopped before the
        // Review phase starts.
        interviewAudioQueue.clear()
        voiceSession.release("create_tour")
        locationTracker.release("interview")
        interviewRepository.cancelInterview()
        applyEffectiveMute()
        interviewStarted = true
        lastEnqueuedAudioPath = null
        _phase.value = CreateTourPhase.Review
        // Unlike saving, the planning trip takes precedence over the edited trip here.
        val tripId = planningTripId ?: editingTripId
        if (tripId != null) {
            viewModelScope.launch {
                // Failures here are dropped; the screen has already moved to Review.
                runCatching {
                    tripRepository.updateTripFromDraft(tripId, draft)
                    if (editingTripId == null) {
                        tripRepository.setCreatePhase(tripId, 1)
                    }
                }
            }
        }
    }

    private companion object

}
