package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val interviewRepository: InterviewRepository,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val log: AppLogger,
) : ViewModel() {

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private var userAnsweredInterview: Boolean = false
    private var planningTripId: Long? = null

    private suspend fun persistIncompleteCreate(tripId: Long, draft: TourDraft, phase: CreateTourPhase) {
        tripRepository.updateTripFromDraft(tripId, draft)
        val isReviewPhase = phase == CreateTourPhase.Review
        // Only the Review phase lists the trip as an in-progress interview; every other phase
        // clears the flag.
        tripRepository.markInterviewInProgress(tripId, inProgress = isReviewPhase)

        if (isReviewPhase) {
            try {
                // The server id is ensured before the payload is pushed.
                tripSync.ensureServerTripId(tripId)
                tripSync.syncPayload(tripId)
            } catch (t: Throwable) {
                // A failed push is only logged, so the local draft and in-progress flag written
                // above stay saved.
                log.warn(AppLogger.Area.NETWORK, "incomplete_review_push_failed", t.message ?: "error")
            }
        }
    }

    /**
     * Acts at most once per view model.
     */
    private fun markInterviewAnswered() {
        if (userAnsweredInterview) return
        userAnsweredInterview = true
        // The flag is already set, so if no trip id is known yet, later calls never clear the
        // in-progress mark.
        val tripId = planningTripId ?: return
        viewModelScope.launch {
            try {
                tripRepository.markInterviewInProgress(tripId, inProgress = false)
            } catch (_: Throwable) {
                // Failures are ignored; the log line below is written either way
            }
            log.ui("create_tour_answered", "tripId=$tripId listed_incomplete=1")
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun showMessage(text: String) {
        _message.value = text
    }

    fun loadOlderInterviewMessages() {
        interviewRepository.loadOlderMessages()
    }

    private companion object
}
