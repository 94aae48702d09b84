package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.model.clampedForSave
import com.lanvotia.anyaudioguide.domain.model.validateForSave
import com.lanvotia.anyaudioguide.domain.model.withDerivedDayNumbers
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CreateTourViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val graphicsRepository: GraphicsRepository,
    private val log: AppLogger,
) : ViewModel() {

    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message

    private val _reviewDraft = MutableStateFlow(TourDraft())

    var editingTripId: Long? = null

    var planningTripId: Long? = null

    private var userAnsweredInterview: Boolean = false

    private val _reviewValidation = MutableStateFlow(TourValidationResult())

    private val _validationFocusNonce = MutableStateFlow(0)

    private val _planBusy = MutableStateFlow(false)

    /**
     * Saves the reviewed draft. When neither [editingTripId] nor [planningTripId] is set,
     * creates a new trip.
     */
    fun saveTour(onComplete: ((Long) -> Unit)? = null) {
        // A save that is already running blocks new ones.
        if (_planBusy.value) return
        // Clamping and deriving day numbers come before validation, so the checks run on exactly
        // what gets stored.
        val draft = clampedForSave(_reviewDraft.value).withDerivedDayNumbers()
        val validation = validateForSave(draft, reviewDraftBaseline)
        if (!validation.ok) {
            _reviewValidation.value = validation
            // StateFlow drops a value equal to its current one, so a repeat failure with the same
            // result would not re-emit. Bumping the nonce lets the screen move focus to the error
            // again.
            _validationFocusNonce.value = _validationFocusNonce.value + 1
            return
        }
        _reviewDraft.value = draft
        _reviewValidation.value = TourValidationResult()
        val title = draft.title.trim()
        viewModelScope.launch {
            _planBusy.value = true
            try {
                userAnsweredInterview = true
                cancelInterview()
                // editingTripId is read once. Saving a planning trip therefore takes the "created"
                // branch below, with its message and first-time sync.
                val editingId = editingTripId
                val existingId = editingId ?: planningTripId
                val savedTripId =
                    if (existingId != null) {
                        log.ui("update_tour", "start tripId=$existingId title=$title")
                        tripRepository.updateTripFromDraft(existingId, draft)
                        tripRepository.markListedAfterFirstAnswer(existingId)
                        tripRepository.clearInterviewIncomplete(existingId)
                        // The draft is reloaded from Room so that the baseline for later
                        // validation matches the stored trip, not the edited copy.
                        loadReviewDraftFromRoom(existingId)
                        reviewDraftBaseline = _reviewDraft.value
                        planningTripId = null
                        existingId
                    } else {
                        log.ui("create_tour", "start title=$title")
                        val readableInput =
                            draft.interests.trim().ifEmpty { context.getString(R.string.interests_default_sightseeing) }
                        val paceOrDefault = draft.pace.trim().ifEmpty { "STEADY" }
                        val createdTripId =
                            tripRepository.createTrip(
                                title = title,
                                preferencesText = readableInput,
                                interestTags = emptyList(),
                                pacePreference = paceOrDefault,
                                rollingSummary = draft.rollingSummary.trim(),
                                tourScope = draft.tourScope,
                                startDate = draft.startDate.trim().ifEmpty { null },
                                endDate = draft.endDate.trim().ifEmpty { null },
                                notes = draft.notes.trim(),
                                startTime = draft.startTime.trim(),
                                endTime = draft.endTime.trim(),
                                datesNotes = draft.datesNotes.trim(),
                                transportNotes = draft.transportNotes.trim(),
                                transportPlanKind = draft.transportPlanKind,
                                transportMode = draft.transportMode,
                                maxHoursOnRoad = draft.maxHoursOnRoad.trim(),
                                paceNote = draft.paceNote.trim(),
                            )
                        // The full draft is then applied to the new row, the same as in the update
                        // path.
                        tripRepository.updateTripFromDraft(createdTripId, draft)
                        tripRepository.markListedAfterFirstAnswer(createdTripId)
                        tripRepository.clearInterviewIncomplete(createdTripId)
                        log.ui("create_tour", "ok")
                        createdTripId
                    }
                tripRepository.activateTrip(savedTripId)
                if (editingId == null) {
                    _message.value = context.getString(R.string.msg_tour_created)
                    // onComplete runs before any network work, so the caller is not held up by
                    // sync.
                    onComplete?.invoke(savedTripId)
                    // Sync failures are only logged; the local save already succeeded.
                    runCatching {
                        val serverTripId = tripSync.ensureServerTripId(savedTripId)
                        tripSync.disableStopAdvanceBarIfSingleStop(savedTripId)
                        tripSync.pushActiveTrip(savedTripId)
                        graphicsRepository.ensureForLocalTrip(savedTripId, serverTripId)
                    }.onFailure {
                        log.warn(AppLogger.Area.UI, "save_tour_sync_failed", it.message ?: "error")
                    }
                } else {
                    val pushResult =
                        runCatching {
                            tripSync.ensureServerTripId(savedTripId)
                            tripSync.syncPayload(savedTripId)
                            tripSync.notifyPlanEdited(savedTripId)
                            tripSync.pushActiveTrip(savedTripId)
                            Unit
                        }
                    pushResult.onFailure {
                        log.warn(AppLogger.Area.UI, "save_tour_sync_failed", it.message ?: "error")
                    }
                    log.ui("update_tour", "ok tripId=$savedTripId pushOk=${pushResult.isSuccess}")
                    // This call sits outside runCatching, so a failure here skips onComplete. The
                    // finally block still clears _planBusy.
                    tripSync.disableStopAdvanceBarIfSingleStop(savedTripId)
                    onComplete?.invoke(savedTripId)
                    // This is a child of this coroutine, so the finally block runs without waiting
                    // for it. _planBusy clears while afterSaveTour may still be running.
                    launch { afterSaveTour(savedTripId) }
                }
            } finally {
                // This runs in finally so that a thrown error or a cancellation cannot leave
                // further saves blocked.
                _planBusy.value = false
            }
        }
    }

    private companion object
}
