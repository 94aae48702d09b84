package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val context: Context,
    private val log: AppLogger,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val appSettings: AppSettingsRepository,
    private val guideSoundCycle: GuideSoundCycle,
) : ViewModel() {
    private var editingTripId: Long? = null
    private val _message = MutableStateFlow("")
    private val _reviewDraft = MutableStateFlow<TourDraft?>(null)
    private var pendingSeedText: String? = null
    private var seedSubmitted = false
    private var muteUntilSeedSubmitted = false
    private var typedEntryMutePersisted = false
    private var userAnsweredInterview = false
    private var preferAutoMic = false
    private val _handsFreeEnabled = MutableStateFlow(false)
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)
    private val _ttsSuppressed = MutableStateFlow(false)
    private val _planBusy = MutableStateFlow(false)

    private suspend fun loadReviewDraftFromRoom(tripId: Long) {
        // A missing trip leaves the current draft untouched.
        val trip = tripRepository.getTrip(tripId) ?: return
        val stops = tripRepository.getStopPlaces(tripId)
        val candidates = tripRepository.getCandidatePlaces(tripId)
        val lodging = tripRepository.getLodgingPlaces(tripId)
        val transport = tripRepository.getTransportLegs(tripId)
        val addresses = tripRepository.getAddresses(tripId)
        _reviewDraft.value = TourDraft.fromTrip(
            trip,
            stops,
            candidates,
            lodging,
            transport,
            addresses,
        )
    }

    fun deleteTour(onComplete: (() -> Unit)? = null) {
        // Returns without action while a plan operation is in progress; the finally block clears
        // the flag even if a step throws.
        if (_planBusy.value) return
        viewModelScope.launch {
            // With no trip being edited, nothing runs and the busy flag is never set.
            val tripId = editingTripId ?: return@launch
            _planBusy.value = true
            try {
                log.ui("delete_tour", "start tripId=$tripId")
                cancelInterview()
                // The server id is read before the local row is deleted; it is null if the trip
                // row is missing.
                val serverId = tripRepository.getTrip(tripId)?.serverTripId
                tripSync.deleteRemote(serverId)
                tripRepository.deleteTrip(tripId)
                editingTripId = null
                _message.value = context.getString(R.string.msg_tour_deleted)
                log.ui("delete_tour", "ok")
                onComplete?.invoke()
            } finally {
                _planBusy.value = false
            }
        }
    }

    fun configureDashboardEntry(seed: String?, autoMic: Boolean, muted: Boolean = false) {
        // Whitespace-only input such as "  " trims to empty and counts as no seed.
        val normalized = seed?.trim()?.takeIf { it.isNotEmpty() }
        pendingSeedText = normalized
        seedSubmitted = false
        preferAutoMic = autoMic && !muted
        // With a non-blank seed and sound not muted, audio stays muted until the seed is
        // submitted, and hands-free is held off for the same period.
        muteUntilSeedSubmitted = pendingSeedText != null && !muted
        userAnsweredInterview = false
        setAudioMuted(muted || muteUntilSeedSubmitted)
        _handsFreeEnabled.value = !muteUntilSeedSubmitted && preferAutoMic && !muted
        // Persists only once per view model and only downgrades Full to Cues; other stored modes
        // are left unchanged.
        if (muted && !typedEntryMutePersisted) {
            typedEntryMutePersisted = true
            viewModelScope.launch {
                if (appSettings.guideSoundMode.first() == GuideSoundMode.Full) {
                    appSettings.setGuideSoundMode(GuideSoundMode.Cues)
                    log.ui("create_tour_sound", "typed_entry_persist mode=cues")
                }
            }
        }
    }

    fun cycleGuideSoundMode() {
        val next = guideSoundCycle.step(_guideSoundMode.value)
        _guideSoundMode.value = next
        // Cycling clears both suppressions so the chosen mode takes effect at once.
        _ttsSuppressed.value = false
        muteUntilSeedSubmitted = false
        applyEffectiveMute()
        // Local state changes first; the stored setting is written afterwards.
        viewModelScope.launch {
            appSettings.setGuideSoundMode(next)
        }
    }

    fun setAudioMuted(muted: Boolean) {
        _ttsSuppressed.value = muted
        applyEffectiveMute()
    }

}
