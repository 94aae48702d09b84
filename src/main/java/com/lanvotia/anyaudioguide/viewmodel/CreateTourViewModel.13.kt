package com.lanvotia.anyaudioguide.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewTurnDrainPolicy
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

@HiltViewModel
class CreateTourViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val tripRepository: TripRepository,
    internal val interviewRepository: InterviewRepository,
    internal val voiceSession: VoiceSessionController,
    internal val interviewAudioQueue: InterviewAudioQueue,
    private val spotifyAuthPrompt: SpotifyAuthPrompt,
    internal val tripSync: TripSync,
    private val appSettings: AppSettingsRepository,
    internal val handsFreeKeepAlive: HandsFreeKeepAlive,
    internal val log: AppLogger,
) : ViewModel() {

    internal val _phase = MutableStateFlow<CreateTourPhase>(CreateTourPhase.Interview)
    internal val _reviewDraft = MutableStateFlow(TourDraft())
    internal var editingTripId: Long? = null

    internal var planningTripId: Long? = null

    private var userAnsweredInterview = false

    override fun onCleared() {
        // The "create_tour" tag matches the one used in claimMic, so this releases this screen's
        // claim.
        spotifyAuthPrompt.removePresenter(spotifyAuthPresenter)
        handsFreeKeepAlive.release("create_tour")
        voiceSession.release("create_tour")
        
        // Only a trip created in this session is cleaned up; while editing an existing trip
        // nothing here is deleted.
        val cleanupTripId = if (editingTripId == null) planningTripId else null
        // These values are captured before cancelInterview() runs, and the launched cleanup reads
        // only these locals, not the ViewModel's fields.
        val keepIncomplete = userAnsweredInterview
        val phase = _phase.value
        // The draft to keep comes from the interview during the Interview phase and from the
        // review draft in any other phase.
        val draftSnapshot = if (phase == CreateTourPhase.Interview) {
            interviewRepository.draft.value
        } else {
            _reviewDraft.value
        }
        planningTripId = null
        
        cancelInterview()

        if (cleanupTripId != null) {
            // Keep an answered or already incomplete trip; otherwise delete it remotely and locally.
            abandonScope.launch {
                // If the trip is already gone, there is nothing to keep or delete.
                val trip = tripRepository.getTrip(cleanupTripId) ?: return@launch
                if (keepIncomplete || trip.interviewIncomplete) {
                    // A failed save is ignored so the keep path still logs and returns without
                    // deleting.
                    runCatching { 
                        persistIncompleteCreate(cleanupTripId, draftSnapshot, phase) 
                    }
                    log.ui("keep_incomplete_interview", "tripId=$cleanupTripId onCleared")
                    return@launch
                }
                val serverId = trip.serverTripId
                // A failed remote delete counts as false, but the local trip is still deleted.
                val remoteDeleted = runCatching { tripSync.deleteRemote(serverId) }.getOrDefault(false)
                runCatching { tripRepository.deleteTrip(cleanupTripId) }
                // Local links are removed only after the server confirmed the delete.
                if (remoteDeleted) {
                    runCatching { tripSync.deleteLocalLinksTo(serverId, cleanupTripId) }
                }
                log.ui("abandon_unanswered_create", "tripId=$cleanupTripId onCleared")
            }
        }
        super.onCleared()
    }

    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    internal fun onGuideSpeechFinished() {
        interviewRepository.onQuestionPlaybackComplete()
    }

    private fun claimMic(config: VoiceSessionConfig) {
        voiceSession.claim("create_tour", config)
    }

    private suspend fun handsFreeConfig(base: VoiceSessionConfig): VoiceSessionConfig {
        // Non-hands-free configs pass through unchanged; hands-free takes the stored silence
        // timeout.
        if (base.mode != VoiceInputMode.HandsFree) return base
        return base.copy(silenceMs = appSettings.getHandsFreeSilenceMs())
    }

    /** Hands-free: open mic only after guide playback and all queued replies finish. */
    internal fun maybeStartAutoRecording() {
        if (!_handsFreeEnabled.value || _phase.value != CreateTourPhase.Interview || !hasMicPermission()) return
        val queue = interviewAudioQueue.state.value
        if (queue.isPlaying || queue.queuedCount > 0) return
        if (interviewState.value !is InterviewPipelineState.Listening) return
        // The in-flight flag stops a second start while one is still pending.
        if (voiceSession.isRecording || autoMicStartInFlight) return
        // The mic waits while a pipeline job is running or turns are still queued; the reason is
        // logged.
        if (!InterviewTurnDrainPolicy.shouldStartAutoMic(
                interviewRepository.isPipelineJobActive(),
                turnQueue.isEmpty(),
            )
        ) {
            log.ui(
                "hands_free_defer_pipeline",
                "pipeline=${interviewRepository.isPipelineJobActive()} queued=${turnQueue.size()}",
            )
            return
        }
        if (!canUseInterview()) return
        startAutoRecording()
    }

    companion object {
        /** Survives ViewModel clear so trip cleanup completes from onCleared. */
        private val abandonScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
}
