package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.MessageSyncProgressListener
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    internal val tripRepository: TripRepository,
    internal val tripSync: TripSync,
    internal val tripMessageSync: TripMessageSync,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())
    private val _savedToursExpanded = MutableStateFlow(false)
    private val _chatWindowLimit = MutableStateFlow(0)
    private val _stopBarHiddenThisSession = MutableStateFlow(false)
    private val _tourChatSessionActive = MutableStateFlow(false)

    /**
     * Reloads the active trip, optionally pulling the server trip list and syncing its messages,
     * then publishes the saved-trip list and either hydrates the guide session or only the
     * dashboard's current stop.
     */
    private suspend fun refreshTripInternal(
        syncRemote: Boolean,
        pullTripList: Boolean,
        syncMessages: Boolean,
        hydrateGuideSession: Boolean,
        onMessageProgress: ((Int, Int) -> Unit)?,
    ) {
        if (syncRemote && pullTripList) {
            val pull =
                runCatching {
                    // Expanded saved-tours list pulls everything; collapsed only the first page.
                    if (_savedToursExpanded.value) {
                        tripSync.pullMissingFromServer(Int.MAX_VALUE, 0)
                    } else {
                        tripSync.pullMissingFromServer(8, 0)
                    }
                }.onFailure { e ->
                    log.warn(AppLogger.Area.UI, "trip_pull_missing_failed", e.message ?: "error")
                }.getOrNull()
            // A thrown pull becomes null, so a failed or not-ok pull leaves the remembered total
            // unchanged.
            if (pull != null && pull.ok) {
                rememberSavedToursTotal(pull.total, pull.activeTripId)
            }
        }

        var trip: TripEntity? = tripRepository.getActiveTrip()
        // Captured before the message sync re-reads the trip, so the id comparison below sees a
        // change caused by this refresh.
        val previous = _activeTrip.value
        // A sync failure is only logged; the trip is still re-read, and can become null if it is
        // now a draft or an unfinished interview.
        if (syncRemote && syncMessages && trip != null) {
            runCatching {
                tripMessageSync.ensureSyncedOnOpen(
                    trip.id,
                    appSettings.getChatInitialMessageLimit(),
                    onMessageProgress?.let { cb ->
                        MessageSyncProgressListener { done, total -> cb(done, total) }
                    },
                )
            }.onSuccess { synced ->
                trackIncompleteServerAudio(trip.id, synced)
            }.onFailure { e ->
                log.warn(AppLogger.Area.UI, "trip_message_sync_failed", e.message ?: "error")
            }
            // Unanswered drafts and incomplete interviews are not shown as the active trip.
            trip = tripRepository.getTrip(trip.id)
                ?.takeUnless { it.isUnansweredDraft || it.interviewIncomplete }
        }

        val openingId = openingTripId()
        // If a trip open is in progress and this result is stale for it, return before any state
        // is written, so the loaded trip is never published.
        if (ActiveTourSelection.isStaleDuringOpen(openingId, trip?.id)) {
            log.ui("trip_refresh_skip_stale", "tripId=${trip?.id} opening=$openingId")
            return
        }

        val active = trip
        _activeTrip.value = active
        // Expanded passes no count; collapsed passes the non-draft trip count.
        publishSavedTrips(
            listedSavedTrips(active),
            active,
            if (_savedToursExpanded.value) null else tripRepository.countNonDraftTrips(),
        )

        // Also true when switching to or from no trip. The chat limit loads in a separate
        // coroutine, so this refresh does not wait for it.
        if (previous?.id != active?.id) {
            _stopBarHiddenThisSession.value = false
            viewModelScope.launch {
                _chatWindowLimit.value = appSettings.getChatInitialMessageLimit()
            }
        }

        log.ui(
            "trip_refreshed",
            "tripId=${active?.id} title=${active?.title} saved=${_savedTrips.value.size} " +
                "syncRemote=$syncRemote hydrate=$hydrateGuideSession session=${_tourChatSessionActive.value}",
        )

        // An active tour chat session forces full hydration even when the caller asked only for
        // the dashboard.
        val hydrate = hydrateGuideSession || _tourChatSessionActive.value
        if (!hydrate) {
            publishDashboardCurrentStopLite(active)
            return
        }
        loadActiveTripPlan(active)
        syncSessionTourArtwork(active)
        viewModelScope.launch {
            bindPlaybackAndPresence(previous, active)
        }
    }

    private companion object
}
