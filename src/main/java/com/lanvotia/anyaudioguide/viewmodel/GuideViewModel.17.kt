package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.pipeline.ActiveTripChatHistoryPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val networkMonitor: NetworkMonitor,
    private val graphicsRepository: GraphicsRepository,
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())
    private val _tripOpenProgress = MutableStateFlow(TripOpenProgress())
    private val _chatHistoryRetryPending = MutableStateFlow(false)
    private var activeTripChatSyncJob: Job? = null
    private var activeTripChatSyncTripId: Long? = null
    private var activeTripChatSyncGeneration: Long = 0L

    fun refreshTrip(
        onComplete: (() -> Unit)? = null,
        syncMessages: Boolean = true,
        hydrateGuideSession: Boolean = true,
    ) {
        viewModelScope.launch {
            refreshTripInternal(
                showLoading = true,
                syncMessages = syncMessages,
                hydrateGuideSession = hydrateGuideSession,
            )
            // onComplete runs only after the refresh has finished.
            onComplete?.invoke()
        }
    }

    /** Starts a chat history sync for the active trip unless [ActiveTripChatHistoryPolicy] says to skip it. */
    fun ensureActiveTripChatHistory() {
        val trip = _activeTrip.value ?: return
        val overlay = _tripOpenProgress.value
        if (!ActiveTripChatHistoryPolicy.shouldSkipStart(
                isOnline = networkMonitor.isOnline.value,
                openInProgress = overlay.active,
                overlayTripId = overlay.tripId,
                tripId = trip.id,
                syncJobActive = activeTripChatSyncJob?.isActive == true,
                syncTripId = activeTripChatSyncTripId,
            )
        ) {
            // Cancel any earlier sync first so that at most one chat history job is tracked, and
            // the trip id below always matches the running job.
            activeTripChatSyncJob?.cancel()
            activeTripChatSyncTripId = trip.id
            _chatHistoryRetryPending.value = false
            // Each start gets a new generation number that is passed to the job, so this start can
            // be told apart from earlier ones even after their jobs were cancelled.
            val syncGeneration = ++activeTripChatSyncGeneration
            activeTripChatSyncJob = viewModelScope.launch {
                runActiveTripChatHistory(trip, this@GuideViewModel, syncGeneration)
            }
        }
    }

    fun refreshTripLocal(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            refreshTripInternal(
                showLoading = false,
                hydrateGuideSession = false,
            )
            onComplete?.invoke()
        }
    }

    // ---- Confirm suspected-deleted server trips -----------------------------------------------
    //
    // Re-verifies each server trip that GraphicsRepository marked as suspected gone against the
    // backend ([TripSync.confirmServerTripPresence]). The suspect mark is cleared unless the result
    // says to keep it, and local trip state is refreshed once if any trip was removed.
    suspend fun confirmSuspectedServerTrips() {
        val suspects = graphicsRepository.suspectedGoneServerIds()
        if (suspects.isEmpty()) return
        var anyRemoved = false
        for (serverId in suspects) {
            val result = tripSync.confirmServerTripPresence(serverId)
            if (!result.keepSuspect) {
                graphicsRepository.clearSuspectedGone(serverId)
            }
            if (result.removed > 0) anyRemoved = true
        }
        // Refresh once after the loop instead of once per removed trip.
        if (anyRemoved) {
            refreshTripInternal(
                showLoading = false,
                hydrateGuideSession = false,
            )
        }
    }

    // ---- Purge unanswered create drafts --------------------------------------------------------
    //
    // Deletes local drafts that never got an answer. If the active trip or a listed saved trip was
    // among them, the active trip, the saved trips and the dashboard stop are republished. After
    // [onComplete] runs, the server trips linked to the purged drafts are cleaned up.
    fun purgeUnansweredCreateDrafts(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            // Read the refs before purging, because their ids and server trip ids are needed after
            // the drafts are gone.
            val refs = tripRepository.listUnansweredDraftRefs()
            if (refs.isEmpty()) {
                // An empty result still calls onComplete, so callers can rely on it running.
                onComplete?.invoke()
                return@launch
            }
            tripRepository.purgeUnansweredDrafts()
            val deletedIds = refs.map { it.id }.toSet()
            // Republish only if a deleted draft was visible; otherwise the published state is
            // unchanged.
            if (_activeTrip.value?.id in deletedIds || _savedTrips.value.any { it.id in deletedIds }) {
                val activeNext = tripRepository.getActiveTrip()
                _activeTrip.value = activeNext
                val listed = listedSavedTrips(activeNext)
                publishSavedTrips(listed, activeNext, tripRepository.countNonDraftTrips())
                publishDashboardCurrentStopLite(activeNext)
            }
            // onComplete runs before the server cleanup, so the caller does not wait on remote
            // deletes.
            onComplete?.invoke()

            // Drafts without a server trip are skipped, and several drafts sharing one server trip
            // produce a single delete.
            val serverIdsToDelete = refs.mapNotNull { it.serverTripId }.distinct()
            if (serverIdsToDelete.isNotEmpty()) {
                // coroutineScope returns only after any children launched by the purge have
                // finished.
                coroutineScope {
                    purgeUnansweredServerTrips(serverIdsToDelete, this@GuideViewModel)
                }
            }
        }
    }

}
