/*
 * Backs the tour map screen, keeping stops, candidate places, saved addresses, route, day choice,
 * selection and UI flags as StateFlows for the UI. load(tripId) stores the trip and starts the
 * address and stop observers. It pulls the plan, picks a default day, derives the travel mode and
 * requests the route. Many actions return early while tripId is not positive. The travel mode
 * drives both the route request, cached per trip, day key and mode in TourRouteCache, and the Maps
 * day links. Mode "none" clears both. The selection, focus and nonce flows tell the map what to
 * show, and buildExportText renders stops, legs and links as shareable text.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.realtime.PeerLivePin
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.ItineraryPinDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.DraftStop
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import com.lanvotia.anyaudioguide.domain.model.mapRouteModeAgrees
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.domain.model.resolveMapTravelMode
import com.lanvotia.anyaudioguide.domain.model.toDraftLeg
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.map.ItineraryDay
import com.lanvotia.anyaudioguide.map.MapDayDefault
import com.lanvotia.anyaudioguide.map.MapTileCacheRegistry
import com.lanvotia.anyaudioguide.map.TourMapDayStepper
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import com.lanvotia.anyaudioguide.map.TourRouteCache
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A non-positive server revision accepts any cached route. */
fun isRouteCacheRevisionCurrent(cachedStopRevision: Int, serverRevision: Int): Boolean =
    serverRevision <= 0 || cachedStopRevision == serverRevision

/**
 * Overload for a nullable cache revision. A cached route with no recorded revision counts as
 * current; otherwise it must equal the trip revision, so (null, 4) and (4, 4) give true and (3, 4)
 * gives false. A zero trip revision gets no special treatment here.
 */
internal fun isRouteCacheRevisionCurrent(
    cacheStopRevision: Int?,
    currentTripRevision: Int,
): Boolean = cacheStopRevision == null || cacheStopRevision == currentTripRevision


/**
 * Hilt supplies every dependency. Several are internal so the package's extension functions and
 * collectors, such as deleteTripAddressAndRefresh and StopPlacesCollector, can reach the
 * repository, sync and settings.
 */
@HiltViewModel
class TourMapViewModel @Inject constructor(
    app: Application,
    internal val tripRepository: TripRepository,
    internal val tripSync: TripSync,
    private val tourMapApi: TourMapApi,
    private val tourLocationShare: TourLocationShare,
    internal val appSettings: AppSettingsRepository,
    private val networkMonitor: NetworkMonitor,
    private val tripRealtime: TripRealtimeClient,
    private val routeCache: TourRouteCache,
    private val tileCacheRegistry: MapTileCacheRegistry,
    private val authRepository: AuthRepository,
) : AndroidViewModel(app) {
    /**
     * Set by setPrefetchCallback and invoked with the prompt block after a successful route
     * preview. While null, nobody is notified.
     */
    private var onPrefetchAttached: ((String) -> Unit)? = null

    /**
     * Replaced on every load after the old job is cancelled, so only one trip's addresses feed
     * _addresses.
     */
    private var addressesObserveJob: Job? = null

    /**
     * Runs applyPlanTravelMode then loadRoute after a day change. Each new day change cancels it,
     * so only the latest day's mode derivation proceeds.
     */
    private var dayRouteJob: Job? = null

    /**
     * loadRoute cancels this before launching again, so an older request cannot overwrite _route
     * after a newer one started.
     */
    private var routeJob: Job? = null

    /**
     * The long-running coroutine from load: the initial fetch, then the endless stop-place
     * collection. It stays alive until the next load cancels it.
     */
    private var stopsObserveJob: Job? = null

    /**
     * 0 until load is called; a non-positive value makes applyPlanTravelMode, loadRoute, deletePoi
     * and the address setters return without doing anything.
     */
    internal var tripId: Long = 0L

    /**
     * Ordered stop identity last seen. load's stop observer writes local ids, while
     * StopPlacesCollector writes server ids where present. load resets it to null.
     */
    internal var lastStopSignature: List<Long>? = null

    /**
     * Internal so the collectors and extension functions in this package can publish stops;
     * outside readers use stops.
     */
    internal val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    val stops: StateFlow<List<PlaceEntity>> = _stops.asStateFlow()

    /**
     * Read by pinLat and pinLng, so a stop's pin coordinates can depend on the saved addresses as
     * well as the stop row.
     */
    internal val _addresses = MutableStateFlow<List<TripAddressEntity>>(emptyList())

    val addresses: StateFlow<List<TripAddressEntity>> = _addresses.asStateFlow()

    /**
     * Emptied on load, geocode and rebuildSchedule. namedPoints falls back to these pins only when
     * no stop resolves to coordinates.
     */
    private val _pins = MutableStateFlow<List<ItineraryPinDto>>(emptyList())

    val pins: StateFlow<List<ItineraryPinDto>> = _pins.asStateFlow()

    // Points of interest shown on the map.
    internal val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())

    val pois: StateFlow<List<PlaceEntity>> = _pois.asStateFlow()

    // Per-day Google Maps route links.
    private val _dayLinks =
        MutableStateFlow<List<GoogleMapsDirLinks.DayRouteLink>>(emptyList())

    /**
     * Empty while the travel mode is "none". Otherwise rebuildLinks derives these links from the
     * named points of the selected day, or of all days when the day is 0.
     */
    val dayLinks: StateFlow<List<GoogleMapsDirLinks.DayRouteLink>> = _dayLinks.asStateFlow()

    /**
     * Null means nothing to show; each new message overwrites the previous one and clearMessage
     * resets it.
     */
    private val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * True only while geocode or rebuildSchedule is running.
     */
    private val _busy = MutableStateFlow(false)

    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    // Network state from the monitor.
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    /**
     * 0 means all days; a positive value is an itinerary day. Day 2 gives route key "2", and 0
     * gives "all".
     */
    private val _selectedDay = MutableStateFlow(0)

    val selectedDay: StateFlow<Int> = _selectedDay.asStateFlow()

    // Visibility toggles for the stops sheet and the pins; both shown by default.
    private val _showStops = MutableStateFlow(true)

    val showStops: StateFlow<Boolean> = _showStops.asStateFlow()

    private val _showPins = MutableStateFlow(true)

    val showPins: StateFlow<Boolean> = _showPins.asStateFlow()

    // Chosen travel mode for the route; defaults to "driving".
    private val _travelMode = MutableStateFlow("driving")

    /**
     * Holds TransportMode.toMapTravelMode output or a lowercased raw mode. "none" in any case
     * marks the mode as non-routable.
     */
    val travelMode: StateFlow<String> = _travelMode.asStateFlow()

    // Export text for sharing; empty when there is none.
    private val _exportText = MutableStateFlow("")

    /**
     * Holds the text produced by the last buildExportText call.
     */
    val exportText: StateFlow<String?> = _exportText.asStateFlow()

    // Route preview text awaiting the user's decision; null = no preview pending.
    private val _pendingRoutePreview = MutableStateFlow<String?>(null)

    /**
     * Filled with the prompt block of a successful prefetchRoutePreview.
     */
    val pendingRoutePreview: StateFlow<String?> = _pendingRoutePreview.asStateFlow()

    // Location sharing toggle + the peer-pin flow.
    val shareLocation: StateFlow<Boolean> = tourLocationShare.sharingEnabled

    val peerPins: StateFlow<Map<Long, PeerLivePin>> = tourLocationShare.peerPins

    // Latest route result; null until one is loaded.
    private val _route = MutableStateFlow<TourMapApi.TourRouteDto?>(null)

    /**
     * Null while the mode is non-routable, or after a failed fetch with no cached copy to fall
     * back on.
     */
    val route: StateFlow<TourMapApi.TourRouteDto?> = _route.asStateFlow()

    // Traffic-bar visibility.
    private val _trafficBarOpen = MutableStateFlow(false)

    val trafficBarOpen: StateFlow<Boolean> = _trafficBarOpen.asStateFlow()

    // Compare-modes sheet: open flag + the latest quote list.
    private val _modeSheetOpen = MutableStateFlow(false)

    val modeSheetOpen: StateFlow<Boolean> = _modeSheetOpen.asStateFlow()

    /**
     * Replaced by openModeSheet on success; a failed fetch keeps the previous quotes.
     */
    private val _modeQuotes =
        MutableStateFlow<List<TourMapApi.RouteModeQuoteDto>>(emptyList())

    val modeQuotes: StateFlow<List<TourMapApi.RouteModeQuoteDto>> = _modeQuotes.asStateFlow()

    // Loading flag for the mode quotes, kept separate from _busy.
    private val _modeQuotesLoading = MutableStateFlow(false)

    val modeQuotesLoading: StateFlow<Boolean> = _modeQuotesLoading.asStateFlow()

    // Index of the highlighted route leg; null = none.
    private val _highlightLegIndex = MutableStateFlow<Int?>(null)

    /**
     * Set by selectRoute and routeToNext, and cleared by stop or place selection, clearSelection
     * and focusLatLon.
     */
    val highlightLegIndex: StateFlow<Int?> = _highlightLegIndex.asStateFlow()

    // Map camera focus request: a nonce bump plus the target coordinates.
    private val _routeFocusNonce = MutableStateFlow(0)

    /**
     * Incremented every time the map should refocus. A StateFlow does not re-emit an equal value,
     * so refocusing on the same point or leg twice still needs a change here.
     */
    val routeFocusNonce: StateFlow<Int> = _routeFocusNonce.asStateFlow()

    /**
     * Null when the focus target is the highlighted leg rather than a point, as set by selectRoute
     * and routeToNext.
     */
    private val _focusLatLng = MutableStateFlow<Pair<Double, Double>?>(null)

    val focusLatLng: StateFlow<Pair<Double, Double>?> = _focusLatLng.asStateFlow()

    // Human-readable reason when a route isn't available; null = none.
    private val _routeUnavailableHint = MutableStateFlow<String?>(null)

    /**
     * Either a localized explanation or the raw server message when no rule in loadRoute matches
     * it.
     */
    val routeUnavailableHint: StateFlow<String?> = _routeUnavailableHint.asStateFlow()

    // Whether the location-sharing prompt is open.
    private val _locationSharePromptOpen = MutableStateFlow(false)

    val locationSharePromptOpen: StateFlow<Boolean> = _locationSharePromptOpen.asStateFlow()

    // What the user has tapped. Single state slot - only one selection at a time.
    private val _selection = MutableStateFlow<TourMapSelection>(TourMapSelection.None)

    val selection: StateFlow<TourMapSelection> = _selection.asStateFlow()

    // Bumped to ask the stops list to scroll to the selected row.
    private val _selectionScrollNonce = MutableStateFlow(0)

    /**
     * Bumped on every select call for the same reason as the focus nonce: repeating the same
     * selection must still trigger a scroll.
     */
    val selectionScrollNonce: StateFlow<Int> = _selectionScrollNonce.asStateFlow()

    // Readiness flag for the first load.
    private val _initialReady = MutableStateFlow(false)

    /**
     * False from the start of load until the first stops, places, mode, route request and links
     * are in place.
     */
    val initialReady: StateFlow<Boolean> = _initialReady.asStateFlow()

    // Trip title + start date. Null start date = no start date set.
    private val _tripTitle = MutableStateFlow("")

    val tripTitle: StateFlow<String> = _tripTitle.asStateFlow()

    private val _tripStartDate = MutableStateFlow<String?>(null)

    /**
     * Feeds every itineraryDay call. After the plan pull it is replaced by the server's start date
     * when one is present.
     */
    val tripStartDate: StateFlow<String?> = _tripStartDate.asStateFlow()

    /**
     * Highest resolved day among the stops, or 0 with no stops. It is recomputed only when _stops
     * emits, using the start date current at that moment. It is shared eagerly so stepStop can
     * read .value synchronously.
     */
    val dayChipCount: StateFlow<Int> = _stops
        .map { stops -> stops.maxOfOrNull { itineraryDay(it) } ?: 0 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Trip id the default-day selection was last applied for; -1 = none yet.
    private var dayDefaultAppliedForTrip: Long = -1L

companion object {
        /**
         * Resolves a stop's day from its day field, its arrival date and the trip start date
         * through ItineraryDay.resolve; the caller supplies the start date.
         */
        fun itineraryDay(
            s: PlaceEntity,
            tripStartDate: String?,
        ): Int = ItineraryDay.resolve(s.day, s.arriveDate, tripStartDate)

        /**
         * Prefers the server id and falls back to the local id, keeping order. Rows (server 12,
         * local 3) and (no server id, local 4) give [12, 4], and reordering them changes the
         * signature.
         */
        fun stopRouteSignature(rows: List<PlaceEntity>): List<Long> =
            rows.map { it.serverPlaceId ?: it.id }
    }

    init {
        // Realtime events for the current trip reload the plan or the route.
        viewModelScope.launch {
            // The collector also receives this coroutine's scope; collection lasts as long as
            // viewModelScope.
            tripRealtime.events.collect(TripEventCollector(this@TourMapViewModel, this))
        }
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun setPrefetchCallback(cb: (String) -> Unit) { onPrefetchAttached = cb }

    /**
     * The order matters here. Observers are restarted first, local trip data is shown before the
     * network pull, and the mode and route are derived again once the default day is known. The
     * stops are then observed for the life of the job.
     */
    fun load(tripId: Long) {
        this.tripId = tripId
        _initialReady.value = false
        // Force the default-day computation for the (possibly new) trip.
        if (dayDefaultAppliedForTrip != tripId) dayDefaultAppliedForTrip = -1L
        // Both old collectors must stop before new ones start, or the previous trip's flows would
        // keep writing into _stops and _addresses.
        stopsObserveJob?.cancel()
        addressesObserveJob?.cancel()
        lastStopSignature = null
        addressesObserveJob = viewModelScope.launch {
            tripRepository.observeAddresses(tripId).collect(AddressesCollector(this@TourMapViewModel))
        }
        stopsObserveJob =
            viewModelScope.launch {
                // The first read shows the local title and start date right away, before the
                // network pull that may be slow or fail.
                val trip = tripRepository.getTrip(tripId)
                _tripTitle.value = trip?.title ?: ""
                _tripStartDate.value = trip?.startDate

                // Show location-share consent dialog only when trip is shared and no explicit
                // preference exists for this trip (null = never set).
                if (trip?.isShared == true && appSettings.getShareLocationPreference(tripId) == null) {
                    _locationSharePromptOpen.value = true
                }

                // Clear stale plan pins before pulling the plan.
                _pins.value = emptyList()

                // A failed pull is ignored; the local data is used as it is.
                runCatching { tripSync.pullPlanFromServer(tripId) }

                // Refresh trip metadata after pull to get updated startDate.
                val updatedTrip = tripRepository.getTrip(tripId)
                // If the refreshed read finds no trip or no start date, the pre-pull start date is
                // kept.
                val effectiveStartDate = updatedTrip?.startDate ?: trip?.startDate
                _tripStartDate.value = effectiveStartDate

                // This pass uses whatever day is selected at this point, which may still be the
                // previous trip's day. The default-day block below repeats both calls once the day
                // is chosen.
                applyPlanTravelMode(tripId)
                loadRoute()

                _stops.value = tripRepository.getStopPlaces(tripId)
                _pois.value = tripRepository.getCandidatePlaces(tripId)

                // Apply day-of-trip default once per tripId.
                if (dayDefaultAppliedForTrip != tripId) {
                    // Stop days 1, 3 and 2 give 3. No stops, or only stops resolving to day 0 or
                    // below, give 1.
                    val maxDay = _stops.value
                        .maxOfOrNull { itineraryDay(it) }
                        ?.coerceAtLeast(1) ?: 1
                    // MapDayDefault picks the day from today's date, the trip start and end dates
                    // and maxDay.
                    _selectedDay.value = MapDayDefault.selectedDay(
                        LocalDate.now(),
                        effectiveStartDate,
                        updatedTrip?.endDate ?: trip?.endDate,
                        maxDay,
                    )
                    dayDefaultAppliedForTrip = tripId
                    // Recompute travel modes now that we know which day is selected.
                    applyPlanTravelMode(tripId)
                    loadRoute()
                }
                rebuildLinks()
                // Set before the collection below starts, because that collect never returns while
                // the job is active.
                _initialReady.value = true

                tripRepository.observeStopPlaces(tripId).collect { newStops ->
                    _stops.value = newStops
                    // Uses local ids only. After load reset the signature to null, the first
                    // emission always differs and triggers the mode, route and link refresh.
                    val newSig = newStops.map { it.id }
                    if (newSig != lastStopSignature) {
                        lastStopSignature = newSig
                        applyPlanTravelMode(tripId)
                        loadRoute()
                        rebuildLinks()
                    }
                }
            }
    }

    fun setSelectedDay(day: Int) {
        // Switching from a specific day to all days drops the selection and leg highlight; moving
        // between specific days keeps them.
        if (day == 0 && _selectedDay.value != 0) clearSelection()
        _selectedDay.value = day
        // Cancelling the previous job means rapid day taps do not leave older mode derivations
        // running.
        dayRouteJob?.cancel()
        dayRouteJob =
            viewModelScope.launch {
                applyPlanTravelMode(tripId)
                loadRoute()
            }
    }

    fun setShowStops(v: Boolean) {
        _showStops.value = v
    }

    fun setShowPins(v: Boolean) { _showPins.value = v }

    fun setTravelMode(mode: String) {
        // Normalizes through TransportMode, falling back to the lowercased input. It only rebuilds
        // links; it neither persists the mode nor reloads the route, unlike selectMode.
        _travelMode.value = TransportMode.fromRaw(mode)?.toMapTravelMode() ?: mode.lowercase()
        rebuildLinks()
    }

    // Derives the map travel mode from the stored trip plan, its legs and its stops.
    private suspend fun applyPlanTravelMode(localTripId: Long) {
        // A trip missing from the repository leaves the current mode unchanged.
        if (localTripId <= 0) return
        val trip = tripRepository.getTrip(localTripId) ?: return
        val legs = tripRepository.getTransportLegs(localTripId).map { it.toDraftLeg() }
        val stops = tripRepository.getStopPlaces(localTripId).map { p ->
            DraftStop(
                name = p.name,
                day = p.day,
                visitDate = p.arriveDate,
                visitEndDate = p.leaveDate,
                serverPlaceId = p.serverPlaceId,
            )
        }
        // Day 0 (all days) is passed as a null selectedDay. The resolver weighs the plan kind,
        // single mode, legs and stops against the chosen day.
        _travelMode.value = resolveMapTravelMode(
            planKind = TransportPlanKind.parseOrDefault(trip.transportPlanKind),
            singleMode = TransportMode.parseOrDefault(trip.transportMode),
            legs = legs,
            stops = stops,
            selectedDay = _selectedDay.value.takeIf { it > 0 },
            tripStartDate = trip.startDate,
        )
        // The non-routable mode clears the route, hint and links; any other mode only rebuilds the
        // links, and the callers run loadRoute themselves.
        if (isNonRoutableTravelMode()) {
            clearRouteForNonRoutableMode()
        } else {
            rebuildLinks()
        }
    }

    // ── Traffic toggle ─────────────────────────────────────────────────────
    fun toggleTrafficBar() { _trafficBarOpen.value = !_trafficBarOpen.value }

    // ── Mode sheet ─────────────────────────────────────────────────────────
    fun openModeSheet() {
        // Both flags are set before the request starts so the sheet opens showing the loading
        // state.
        _modeSheetOpen.value = true
        _modeQuotesLoading.value = true
        viewModelScope.launch {
            // Only MapApiException becomes a message; the finally block resets the loading flag on
            // every outcome.
            try {
                val res = tourMapApi.getRouteModes(tripId)
                _modeQuotes.value = res.modes
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            } finally {
                _modeQuotesLoading.value = false
            }
        }
    }

    fun closeModeSheet() { _modeSheetOpen.value = false }

    /**
     * The server is patched first. The local mode, the sheet closing and the route reload happen
     * only after the patch succeeds; a failure leaves the sheet open with a message.
     */
    fun selectMode(mode: String) {
        viewModelScope.launch {
            try {
                tourMapApi.patchTransport(tripId, mode)
                _travelMode.value = TransportMode.fromRaw(mode)?.toMapTravelMode() ?: mode.lowercase()
                _modeSheetOpen.value = false
                if (isNonRoutableTravelMode()) {
                    clearRouteForNonRoutableMode()
                } else {
                    rebuildLinks()
                    loadRoute(force = false)
                }
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
        }
    }

    fun clearSelection() {
        _selection.value = TourMapSelection.None
        _highlightLegIndex.value = null
    }

    /**
     * The selection and scroll nonce change even when the id is not among the stops. Focus moves
     * only when pinLat and pinLng both resolve, taking saved addresses into account.
     */
    fun selectStop(stopId: Long) {
        _selection.value = TourMapSelection.Stop(stopId)
        _highlightLegIndex.value = null
        _selectionScrollNonce.value = _selectionScrollNonce.value + 1
        val stop = _stops.value.firstOrNull { it.id == stopId } ?: return
        val lat = stop.pinLat(_addresses.value)
        val lng = stop.pinLng(_addresses.value)
        if (lat != null && lng != null) {
            _focusLatLng.value = lat to lng
            _routeFocusNonce.value = _routeFocusNonce.value + 1
        }
    }

    /**
     * Same flow as selectStop, but looked up in the candidate places.
     */
    fun selectPoi(poiId: Long) {
        _selection.value = TourMapSelection.Poi(poiId)
        _highlightLegIndex.value = null
        _selectionScrollNonce.value = _selectionScrollNonce.value + 1
        val poi = _pois.value.firstOrNull { it.id == poiId } ?: return
        val lat = poi.pinLat(_addresses.value)
        val lng = poi.pinLng(_addresses.value)
        if (lat != null && lng != null) {
            _focusLatLng.value = lat to lng
            _routeFocusNonce.value = _routeFocusNonce.value + 1
        }
    }

    /**
     * Clears the focus point so the route is the target. Only a specific leg bumps the focus
     * nonce; selecting the whole route (null) does not.
     */
    fun selectRoute(legIndex: Int? = null) {
        _selection.value = TourMapSelection.Route(legIndex)
        _highlightLegIndex.value = legIndex
        _focusLatLng.value = null
        _selectionScrollNonce.value = _selectionScrollNonce.value + 1
        if (legIndex != null) {
            _routeFocusNonce.value = _routeFocusNonce.value + 1
        }
    }

    /**
     * Tries the fresh cache, then the network, then any cached copy, and publishes the route plus
     * a hint explaining what is shown. force skips only the fresh-cache step.
     */
    fun loadRoute(force: Boolean = false) {
        if (tripId <= 0) return
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            if (isNonRoutableTravelMode()) {
                clearRouteForNonRoutableMode()
                return@launch
            }
            val day = _selectedDay.value
            val dayKey = if (day > 0) day.toString() else "all"
            val mode = _travelMode.value
            val trip = tripRepository.getTrip(tripId)
            // 0 when the trip is missing or has no server revision.
            val tripRev = trip?.serverRevision ?: 0
            val cached =
                if (force) null else routeCache.loadIfFresh(tripId, dayKey, mode)
            // The fresh cache is used only if its stop revision is still current and its stored
            // mode agrees with the requested one.
            if (cached != null &&
                isRouteCacheRevisionCurrent(cached.stopRevision, tripRev) &&
                mapRouteModeAgrees(mode, cached.mode)
            ) {
                _route.value = cached
                _routeUnavailableHint.value = null
                return@launch
            }
            // Read before the network call regardless of age, so it is ready if the request fails.
            val cachedAny = routeCache.load(tripId, dayKey, mode)
            try {
                val response = tourMapApi.getTourRoute(tripId, dayKey, mode)
                _route.value = response
                _routeUnavailableHint.value = null
                // A reply whose mode mapRouteModeAgrees rejects is still shown but is not stored
                // under the requested mode's key.
                if (mapRouteModeAgrees(mode, response.mode)) {
                    routeCache.save(tripId, dayKey, mode, response)
                }
            } catch (err: TourMapApi.MapApiException) {
                // A stale cached route beats showing nothing; the hint tells apart being offline
                // from a server failure while online.
                if (cachedAny != null) {
                    _route.value = cachedAny
                    _routeUnavailableHint.value = if (!isOnline.value) {
                        getApplication<Application>().getString(R.string.map_route_cached_offline)
                    } else {
                        getApplication<Application>().getString(R.string.map_route_cached_stale)
                    }
                } else {
                    _route.value = null
                    val rawMsg = err.message.orEmpty()
                    // The checks run in order. Offline wins first, then "(400)" or "need at least
                    // 2", then 502, permission or "routes_pro status". Only then comes a bare
                    // "routes_pro", so "routes_pro status 403" reads as blocked while "routes_pro
                    // timeout" reads as live offline. A blank message gives the fallback; anything
                    // else is shown raw.
                    _routeUnavailableHint.value = when {
                        !isOnline.value ->
                            getApplication<Application>().getString(R.string.map_route_unavailable_offline)
                        rawMsg.contains("need at least 2", ignoreCase = true) ||
                            rawMsg.contains("(400)") ->
                            getApplication<Application>().getString(R.string.map_route_need_geocoded_stops)
                        rawMsg.contains("(502)") ||
                            rawMsg.contains("PERMISSION_DENIED", ignoreCase = true) ||
                            rawMsg.contains("routes_pro status", ignoreCase = true) ->
                            getApplication<Application>().getString(R.string.map_route_google_blocked)
                        rawMsg.contains("routes_pro", ignoreCase = true) ||
                            rawMsg.contains("(503)") ||
                            rawMsg.contains("unavailable", ignoreCase = true) ->
                            getApplication<Application>().getString(R.string.map_route_live_offline)
                        rawMsg.isBlank() ->
                            getApplication<Application>().getString(R.string.map_route_unavailable_fallback)
                        else -> rawMsg
                    }
                }
            }
        }
    }

    /**
     * Deletes locally, clears a matching selection and refreshes the places before syncing. On any
     * failure the list is re-read, because the local delete may already have happened.
     */
    fun deletePoi(poiId: Long) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                tripRepository.deletePlace(poiId)
                if ((_selection.value as? TourMapSelection.Poi)?.poiId == poiId) {
                    clearSelection()
                }
                _pois.value = tripRepository.getCandidatePlaces(tripId)
                // Runs after the local changes, so a sync failure reaches the catch with the place
                // already gone locally.
                tripSync.syncPayload(tripId)
            } catch (e: Exception) {
                val fallback = app.getString(R.string.msg_could_not_remove_poi)
                // Internal payload errors are replaced by the generic message.
                _message.value = if (e is ApiException) {
                    e.message?.takeIf { it.isNotBlank() } ?: fallback
                } else {
                    e.message?.takeIf { it.isNotBlank() && !it.startsWith("trip payload") } ?: fallback
                }
                _pois.value = tripRepository.getCandidatePlaces(tripId)
            }
        }
    }

    /**
     * Moves the stop selection by delta within the visible day and steps into a neighbouring day
     * at the edges. When a route is selected, it moves along the leg instead.
     */
    fun stepStop(delta: Int) {
        if (delta == 0) return
        val all = _stops.value
        if (all.isEmpty()) return
        val day = _selectedDay.value
        // Day 0 shows every stop; otherwise only stops whose resolved day equals the selected day.
        val visible = if (day == 0) {
            all
        } else {
            all.filter { itineraryDay(it) == day }
        }
        if (visible.isEmpty()) return

        // With a route or leg selected, stepping targets a leg end or a route end instead of a
        // list neighbour.
        val selectedRoute = _selection.value as? TourMapSelection.Route
        if (selectedRoute != null) {
            val target = routeStepTarget(selectedRoute.legIndex, delta, visible) ?: return
            navigateToStop(target)
            return
        }

        val current = (_selection.value as? TourMapSelection.Stop)?.stopId
        // With no selected stop, or one not visible, the start point is a virtual index just
        // outside the list. With four visible stops and delta -1 the start is 4, so the target is
        // index 3, the last stop; with delta +1 the start is -1 and the target is 0.
        val index = (if (current == null) -1 else visible.indexOfFirst { it.id == current })
            .takeIf { it >= 0 }
            ?: if (delta > 0) -1 else visible.size

        var targetIndex = index + delta
        // Stepping past the visible day moves into the neighbouring day.
        val target: PlaceEntity = when {
            targetIndex in visible.indices -> visible[targetIndex]
            // In the all-days view the target is clamped. Three stops at index 2 with delta +1
            // give 3, clamped to 2, so the selection stays on the last stop.
            day == 0 -> visible[targetIndex.coerceIn(0, visible.lastIndex)]
            delta > 0 -> {
                // The last day has nowhere forward to go. Otherwise the target is the first stop
                // of the next day only; if that day has no stops, nothing moves.
                if (day >= dayChipCount.value) return
                all.filter { itineraryDay(it) == day + 1 }.firstOrNull() ?: return
            }
            else -> {
                // Going back from day 1 looks for any stop resolving below day 1. If there is
                // none, the view switches to all days without selecting anything.
                if (day <= 1) {
                    all.lastOrNull { itineraryDay(it) < day } ?: run {
                        setSelectedDay(0)
                        return
                    }
                } else {
                    // Otherwise the target is the last stop of the previous day; if that day is
                    // empty, the view falls back to all days.
                    all.filter { itineraryDay(it) == day - 1 }.lastOrNull() ?: run {
                        setSelectedDay(0)
                        return
                    }
                }
            }
        }
        navigateToStop(target)
    }

    /**
     * With a leg index, a forward step goes to the leg's destination and a backward step to its
     * origin. Without one, a forward step goes to the last visible stop and a backward step to the
     * first. A leg index beyond the route's legs, or no route at all, gives null.
     */
    private fun routeStepTarget(
        legIndex: Int?,
        delta: Int,
        visible: List<PlaceEntity>,
    ): PlaceEntity? {
        if (legIndex != null) {
            val leg = _route.value?.legs?.getOrNull(legIndex) ?: return null
            val serverId = if (delta > 0) leg.toStopId else leg.fromStopId
            val name = if (delta > 0) leg.toName else leg.fromName
            return resolveStop(serverId, name)
        }
        return if (delta > 0) visible.lastOrNull() else visible.firstOrNull()
    }

    /**
     * A positive server id is tried first; if it matches no stop, the case-insensitive name is
     * tried. A blank name then gives null.
     */
    private fun resolveStop(serverPlaceId: Long, name: String): PlaceEntity? {
        if (serverPlaceId > 0L) {
            _stops.value.firstOrNull { it.serverPlaceId == serverPlaceId }?.let { return it }
        }
        if (name.isNotBlank()) {
            return _stops.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
        return null
    }

    /**
     * Keeps the day view consistent with the target, then selects the target. Selecting last
     * matters because setSelectedDay(0) clears the selection.
     */
    private fun navigateToStop(target: PlaceEntity) {
        val previousDay = _selectedDay.value
        val targetDay = itineraryDay(target)
        // From the all-days view the day is switched directly to the target's day, and the mode
        // and route are recomputed in dayRouteJob.
        if (previousDay == 0) {
            if (_selectedDay.value != targetDay) {
                _selectedDay.value = targetDay
                dayRouteJob?.cancel()
                dayRouteJob = viewModelScope.launch {
                    applyPlanTravelMode(tripId)
                    loadRoute()
                }
            }
        } else if (targetDay != previousDay) {
            // Stepping back from day 1 or below to an earlier day shows all days. So previous day
            // 1 with target 0 gives 0, while previous 3 with target 2 gives 2.
            val nextDay = when {
                previousDay <= 1 && targetDay < previousDay -> 0
                else -> targetDay
            }
            setSelectedDay(nextDay)
        }
        selectStop(target.id)
    }

    /**
     * Prefers the route's reported next stop, highlighting leg seq - 1 (seq 3 gives leg 2, and seq
     * 0 is clamped to 0). Failing that, it focuses the next stop that has coordinates, or else
     * reports that none can be shown.
     */
    fun routeToNext() {
        val route = _route.value
        val next = route?.nextStop
        if (next != null) {
            _highlightLegIndex.value = (next.seq - 1).coerceAtLeast(0)
            _focusLatLng.value = null
            _routeFocusNonce.value += 1
            return
        }
        val next2 = nextStop()
        if (next2 != null) {
            val lat = next2.pinLat(_addresses.value)
            val lng = next2.pinLng(_addresses.value)
            if (lat != null && lng != null) {
                focusLatLon(lat, lng, next2.name)
                return
            }
        }
        _message.value = getApplication<Application>().getString(R.string.msg_no_next_stop_geocode)
    }

    /**
     * A null or blank label focuses silently; otherwise a message names the place.
     */
    fun focusLatLon(lat: Double, lon: Double, label: String?) {
        _highlightLegIndex.value = null
        _focusLatLng.value = lat to lon
        _routeFocusNonce.value += 1
        if (!label.isNullOrBlank()) {
            _message.value = getApplication<Application>().getString(R.string.msg_showing_label, label)
        }
    }

    fun onRouteUpdated() {
        // Skips the fresh-cache check so a changed route is fetched again.
        loadRoute(force = true)
    }

    /**
     * If sharing still reads as disabled right after enabling it, the user is told location is
     * required.
     */
    fun setShareLocation(enabled: Boolean) {
        tourLocationShare.setSharing(enabled)
        if (enabled && !tourLocationShare.sharingEnabled.value) {
            _message.value = getApplication<Application>().getString(R.string.msg_location_required)
        }
    }

    /**
     * Storing false means load no longer prompts for this trip, since it prompts only while the
     * preference is null.
     */
    fun dismissLocationSharePrompt() {
        _locationSharePromptOpen.value = false
        viewModelScope.launch {
            appSettings.setShareLocationPreference(tripId, false)
        }
    }

    /**
     * The preference write runs in the background while sharing is switched on right away.
     */
    fun acceptLocationSharePrompt() {
        _locationSharePromptOpen.value = false
        viewModelScope.launch {
            appSettings.setShareLocationPreference(tripId, true)
        }
        setShareLocation(true)
    }

    /**
     * Calls the server geocoder and re-reads stops and places. The message says whether any
     * coordinates changed. The busy flag is reset after the try/catch.
     */
    fun geocode() {
        viewModelScope.launch {
            _busy.value = true
            try {
                val result = tourMapApi.geocodeStops(tripId)
                _stops.value = tripRepository.getStopPlaces(tripId)
                _pois.value = tripRepository.getCandidatePlaces(tripId)
                _pins.value = emptyList()
                _message.value = if (result.changed) {
                    getApplication<Application>().getString(R.string.msg_stops_geocoded)
                } else {
                    getApplication<Application>().getString(R.string.msg_coordinates_already_set)
                }
                rebuildLinks()
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
            _busy.value = false
        }
    }

    /**
     * Needs at least two named points, taken from stops with coordinates or else from pins. On
     * success it stores the prompt block, passes it to the prefetch callback and reports that
     * travel times are ready.
     */
    fun prefetchRoutePreview(traffic: Boolean = false) {
        viewModelScope.launch {
            if (isNonRoutableTravelMode()) {
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_air_sea_not_routed)
                return@launch
            }
            val pts = namedPoints().map { TourMapApi.RoutePoint(it.name, it.lat, it.lon) }
            if (pts.size < 2) {
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_need_two_geocoded_stops)
                return@launch
            }
            try {
                val resp = tourMapApi.routePreview(tripId, _travelMode.value, traffic, pts)
                _pendingRoutePreview.value = resp.prompt_block
                onPrefetchAttached?.invoke(resp.prompt_block)
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_travel_times_ready)
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
        }
    }

    fun rebuildSchedule() {
        viewModelScope.launch {
            if (isNonRoutableTravelMode()) {
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_air_sea_not_routed)
                return@launch
            }
            _busy.value = true
            // The all-days view rebuilds day 1: a selected day of 0 sends 1, and 3 sends 3.
            val day = _selectedDay.value.takeIf { it > 0 } ?: 1
            try {
                tourMapApi.rebuildSchedule(tripId, day, _travelMode.value)
                _stops.value = tripRepository.getStopPlaces(tripId)
                _pois.value = tripRepository.getCandidatePlaces(tripId)
                _pins.value = emptyList()
                _message.value = getApplication<Application>()
                    .getString(R.string.msg_schedule_rebuilt_travel)
            } catch (e: TourMapApi.MapApiException) {
                _message.value = e.message
            }
            _busy.value = false
        }
    }

    /**
     * If the itinerary's next stop lacks coordinates, this returns the first PLANNED stop, in list
     * order, with a higher sortOrder and resolvable coordinates. With no itinerary next stop, it
     * returns null.
     */
    fun nextStop(): PlaceEntity? {
        val next = itineraryNextStop() ?: return null
        if (next.pinLat(_addresses.value) != null && next.pinLng(_addresses.value) != null) {
            return next
        }
        // Without coordinates, fall back to the next planned stop that has them.
        return _stops.value.firstOrNull {
            it.status == "PLANNED" && it.sortOrder > next.sortOrder &&
                it.pinLat(_addresses.value) != null && it.pinLng(_addresses.value) != null
        }
    }

    fun itineraryNextStop(): PlaceEntity? = TourMapItineraryProgress.nextStop(_stops.value)

    /**
     * First stop whose status is exactly "CURRENT", or null.
     */
    fun itineraryCurrentStop(): PlaceEntity? = _stops.value.firstOrNull { it.status == "CURRENT" }

    fun goToItineraryStop(target: PlaceEntity) {
        navigateToStop(target)
    }

    /**
     * Does nothing without a loaded trip; otherwise records the trip title, stop count and last
     * update time with the tile cache registry.
     */
    suspend fun recordTilePredownload(stopCount: Int) {
        if (tripId <= 0) return
        val trip = tripRepository.getTrip(tripId) ?: return
        tileCacheRegistry.record(tripId, trip.title, stopCount, trip.updatedAt)
    }

    /** Mark [stopId] as the user's current stop (local + server). */
    fun setCurrentStop(stopId: Long) {
        if (tripId <= 0L) return
        // Re-selecting the stop that is already current does nothing, so no repeated write or
        // message.
        if (_stops.value.find { it.id == stopId }?.status == "CURRENT") return
        viewModelScope.launch {
            val title = tripRepository.setCurrentStop(tripId, stopId) ?: return@launch
            // The local change is shown before the server call, whose failure is ignored, and the
            // stops are re-read after it.
            _stops.value = tripRepository.getStopPlaces(tripId)
            runCatching { tripSync.setCurrentStopOnServer(tripId, stopId) }
            _stops.value = tripRepository.getStopPlaces(tripId)
            _message.value = getApplication<Application>().getString(R.string.msg_now_at_stop, title)
        }
    }

    /**
     * Resolve typed text → place suggestions, biased towards the map position or,
     * failing that, the place position. Returns an empty list on failure.
     */
    suspend fun autocompletePlaces(
        query: String,
        mapLatitude: Double?,
        mapLongitude: Double?,
        placeLatitude: Double?,
        placeLongitude: Double?,
        sessionToken: String?
    ): List<com.lanvotia.anyaudioguide.data.remote.TourMapApi.PlaceHit> = try {
        // The map position wins over the place position. A pair with either coordinate missing is
        // skipped, and with no pair the bias list is empty.
        val bias = when {
            mapLatitude != null && mapLongitude != null ->
                com.lanvotia.anyaudioguide.data.remote.TourMapApi.PlaceBias(mapLatitude, mapLongitude)
            placeLatitude != null && placeLongitude != null ->
                com.lanvotia.anyaudioguide.data.remote.TourMapApi.PlaceBias(placeLatitude, placeLongitude)
            else -> null
        }
        tourMapApi.autocompletePlaces(
            query = query,
            locationBiases = listOfNotNull(bias),
            sessionToken = sessionToken
        ).results
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Resolve a place id to its details. Returns null on failure.
     */
    suspend fun resolvePlaceDetails(
        placeId: String,
        sessionToken: String? = null
    ): TourMapApi.PlaceHit? = try {
        tourMapApi.placeDetails(placeId, sessionToken)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** Save a picked address onto a stop and pin its coordinates. */
    fun setStopAddress(
        stopId: Long,
        addressLine: String,
        latitude: Double,
        longitude: Double,
        mapsPlaceId: String?
    ) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            // Once started, the save and refresh finish even if viewModelScope is cancelled.
            withContext(NonCancellable) {
                setStopAddressAndRefresh(stopId, addressLine, latitude, longitude, mapsPlaceId)
            }
        }
    }

    /** Attach a saved address to a stop and resync. */
    fun attachStopAddress(stopId: Long, addressKey: Long) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            withContext(NonCancellable) {
                // Runs the attacher under the same non-cancellable context, passing it the current
                // coroutine scope.
                StopAddressAttacher(this@TourMapViewModel, stopId, addressKey)(this)
            }
        }
    }

    fun deleteTripAddress(addressKey: Long, onInUse: (String) -> Unit) {
        if (tripId <= 0L) return
        viewModelScope.launch {
            withContext(NonCancellable) {
                deleteTripAddressAndRefresh(addressKey, onInUse)
            }
        }
    }

    /**
     * Steps between days that have stops. Stops on days 1, 1 and 3 give [1, 3], and
     * TourMapDayStepper picks the next value from the current day.
     */
    fun stepDay(delta: Int) {
        if (delta == 0) return
        val daysWithStops = _stops.value
            .map(::itineraryDay)
            .filter { it > 0 }
            .distinct()
            .sorted()
        val next = TourMapDayStepper.step(_selectedDay.value, delta, daysWithStops)
        setSelectedDay(next)
    }

    fun buildExportText(): String {
        val app = getApplication<Application>()
        // Sorting by sortOrder first keeps stops in tour order inside each day group built below.
        val stops = _stops.value.sortedBy { it.sortOrder }
        val route = _route.value
        val summary = route?.summary
        // A blank mode is treated as driving for the label.
        val mode = _travelMode.value.ifBlank { "driving" }
        val modeLabel = formatTravelModeLabel(mode)
        val totalMeters = summary?.distanceMeters ?: 0
        val totalDriveSeconds = summary?.durationSeconds ?: 0.0
        // The route summary's stop count is used when positive, else the number of local stops.
        val totalStops = summary?.stopCount?.takeIf { it > 0 } ?: stops.size
        val totalLingerMinutes = stops.sumOf { it.dwellMinutes ?: 0 }
        val points = namedPoints()
        // Links are built from every named point, not only the selected day, and only when the
        // mode is routable with at least two points.
        val links = if (!isNonRoutableTravelMode() && points.size >= 2) {
            GoogleMapsDirLinks.buildDayLinks(app.resources, points, modeLabel)
        } else {
            emptyList()
        }
        val linksByDay = links.groupBy { it.day }
        val dayMeta = route?.days.orEmpty().associateBy { it.index }
        val legs = route?.legs.orEmpty()
        val selectedDay = _selectedDay.value
        val stopsByDay = stops.groupBy(::itineraryDay).toSortedMap()
        // Numbers run on across days in day order. If day 1 has three stops, the first stop of day
        // 2 is number 4, even in a single-day export.
        val tourNumberByStopId = buildMap<Long?, Int> {
            var n = 1
            stopsByDay.values.forEach { dayStops ->
                dayStops.forEach { stop ->
                    put(stop.id, n++)
                }
            }
        }
        // A single selected day exports only that day's group; day 0 exports all groups.
        val daysToExport = if (selectedDay > 0) {
            stopsByDay.filterKeys { it == selectedDay }
        } else {
            stopsByDay
        }
        val sb = StringBuilder()
        val title = _tripTitle.value.ifBlank {
            app.getString(R.string.map_export_default_title)
        }
        sb.append(title).append('\n').append('\n')
        // A single-day export gets that day's totals as its header. An all-days export gets trip
        // totals, adding linger time only when it is positive.
        if (selectedDay > 0) {
            val exportDayStops = stopsByDay[selectedDay].orEmpty()
            val exportDayMeters = dayDistanceMeters(dayMeta[selectedDay]?.distanceMeters, legs, exportDayStops)
            val exportDayDriveSeconds = dayDriveSeconds(legs, exportDayStops)
            sb.append(
                app.getString(
                    R.string.map_export_day_total,
                    selectedDay,
                    exportDayMeters / 1000.0,
                    formatExportDuration(app, exportDayDriveSeconds),
                    exportDayStops.size,
                    modeLabel,
                ),
            ).append('\n')
        } else {
            sb.append(
                app.getString(
                    R.string.map_export_total,
                    totalMeters / 1000.0,
                    formatExportDuration(app, totalDriveSeconds),
                    totalStops,
                    modeLabel,
                ) + if (totalLingerMinutes > 0) {
                    " · " + app.getString(R.string.map_export_linger_min, totalLingerMinutes)
                } else {
                    ""
                },
            ).append('\n')
        }
        sb.append('\n')
        daysToExport.forEach { (day, dayStops) ->
            val dayLinks = linksByDay[day]
            // A day with no Maps link gets a plain "Day N:" header; a day split into several parts
            // gets one line per link.
            if (dayLinks.isNullOrEmpty()) {
                sb.append(app.getString(R.string.map_link_day, day) + ":").append('\n')
            } else {
                dayLinks.forEach { link ->
                    val part = link.partLabel?.let { " ($it)" }.orEmpty()
                    sb.append("${link.dayLabel}$part: ${link.url}").append('\n')
                }
            }
            val dayMroutes = dayMeta[day]
            val dayMeters = dayDistanceMeters(dayMroutes?.distanceMeters, legs, dayStops)
            val dayDriveSeconds = dayDriveSeconds(legs, dayStops)
            val dayLingerMinutes = dayStops.sumOf { it.dwellMinutes ?: 0 }
            // Per-day totals lines appear only in the all-days export, because a single-day export
            // already has them in its header.
            if (selectedDay <= 0) {
                sb.append(
                    formatDayTotalsLine(app, dayMeters / 1000.0, dayDriveSeconds, dayLingerMinutes, dayStops.size),
                ).append('\n')
            }
            dayStops.forEachIndexed { index, s ->
                if (index > 0) {
                    val prev = dayStops[index - 1]
                    // A leg line appears between two consecutive stops only when a matching leg
                    // exists and has a distance or a duration.
                    val leg = findLegBetween(legs, prev, s)
                    if (leg != null && isExportLegVisible(leg)) {
                        sb.append(formatExportLegLine(app, leg, modeLabel)).append('\n')
                    }
                }
                val dwell = s.dwellMinutes?.takeIf { it > 0 }?.let {
                    app.getString(R.string.map_export_stop_dwell, it)
                }.orEmpty()
                val tourNum = tourNumberByStopId[s.id] ?: (index + 1)
                sb.append("$tourNum. ${s.name}$dwell").append('\n')
            }
            sb.append('\n')
        }
        // Trimming drops the blank line left after the last day.
        val text = sb.toString().trim()
        _exportText.value = text
        return text
    }

    /**
     * Falls back in order: the route's day distance if positive, then the sum of matched legs,
     * then the stops' own travel distances. With no day data and legs of 1200 and 800 m, the
     * result is 2000.
     */
    private fun dayDistanceMeters(
        routeDayMeters: Int?,
        legs: List<TourMapApi.TourRouteLegDto>,
        dayStops: List<PlaceEntity>,
    ): Int {
        if (routeDayMeters != null && routeDayMeters > 0) return routeDayMeters
        val exportLegs = consecutiveDayLegs(legs, dayStops)
        val fromLegs = exportLegs.sumOf { it.distanceMeters }
        if (fromLegs > 0) return fromLegs
        return dayStops.mapNotNull { it.travelDistanceM?.toInt() }.sum()
    }

    /**
     * No per-day route total is used here: the matched legs' durations come first, then the stops'
     * travel durations.
     */
    private fun dayDriveSeconds(
        legs: List<TourMapApi.TourRouteLegDto>,
        dayStops: List<PlaceEntity>,
    ): Double {
        val exportLegs = consecutiveDayLegs(legs, dayStops)
        val fromLegs = exportLegs.sumOf { it.durationSeconds }
        if (fromLegs > 0.0) return fromLegs
        return dayStops.mapNotNull { it.travelDurationS }.sum()
    }

    /**
     * Building the text also updates exportText; the plain-text intent carries exportTitle as its
     * subject.
     */
    fun shareIntent(): Intent {
        val text = buildExportText()
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, exportTitle())
            putExtra(Intent.EXTRA_TEXT, text)
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * The callback runs inside a viewModelScope coroutine once the setting is read.
     */
    fun preferredNavPackage(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            onResult(appSettings.getPreferredNavPackage(tripId))
        }
    }

    fun setPreferredNavPackage(pkg: String?) {
        viewModelScope.launch {
            appSettings.setPreferredNavPackage(tripId, pkg)
        }
    }

    /** Map points from the trip stops, or from the itinerary pins when no stop has coordinates. */
    private fun namedPoints(): List<GoogleMapsDirLinks.NamedPoint> {
        val stopPoints =
            _stops.value.mapNotNull { s ->
                val lat = s.pinLat(_addresses.value) ?: return@mapNotNull null
                val lng = s.pinLng(_addresses.value) ?: return@mapNotNull null
                GoogleMapsDirLinks.NamedPoint(
                    name = s.name,
                    lat = lat,
                    lon = lng,
                    day = itineraryDay(s),
                )
            }
        // Stop points win outright, even if only one stop has coordinates; pins are used only when
        // no stop resolves.
        if (stopPoints.isNotEmpty()) return stopPoints
        return _pins.value.mapNotNull { p ->
            val lat = p.latitude ?: return@mapNotNull null
            val lng = p.longitude ?: return@mapNotNull null
            GoogleMapsDirLinks.NamedPoint(
                name = p.label,
                lat = lat,
                lon = lng,
                day = p.day,
            )
        }
    }

    /**
     * Points are filtered to the selected day (all points for day 0), and the raw travel mode is
     * passed rather than the export label.
     */
    internal fun rebuildLinks() {
        if (isNonRoutableTravelMode()) {
            _dayLinks.value = emptyList()
            return
        }
        val day = _selectedDay.value
        val filtered =
            namedPoints().filter { point ->
                day == 0 || point.day == day
            }
        _dayLinks.value =
            GoogleMapsDirLinks.buildDayLinks(
                getApplication<Application>().resources,
                filtered,
                _travelMode.value,
            )
    }

    private fun isNonRoutableTravelMode(): Boolean =
        _travelMode.value.equals("none", ignoreCase = true)

    /**
     * The hint reuses the air or sea "not routed" text for the non-routable mode.
     */
    private fun clearRouteForNonRoutableMode() {
        _route.value = null
        _routeUnavailableHint.value = getApplication<Application>().getString(R.string.msg_air_sea_not_routed)
        _dayLinks.value = emptyList()
    }

    fun placePhotoApiRoot(): String = authRepository.apiRoot()

    suspend fun placePhotoBearer(): String? = authRepository.bearerAccessToken()

    /**
     * Shorthand that resolves a stop's day against the current trip start date.
     */
    private fun itineraryDay(s: PlaceEntity): Int = itineraryDay(s, _tripStartDate.value)

    /**
     * Pairs each stop with the next and drops pairs with no matching leg, so three stops give at
     * most two legs.
     */
    private fun consecutiveDayLegs(
        legs: List<TourMapApi.TourRouteLegDto>,
        dayStops: List<PlaceEntity>,
    ): List<TourMapApi.TourRouteLegDto> =
        dayStops.zipWithNext().mapNotNull { (from, to) ->
            findLegBetween(legs, from, to)
        }

    /**
     * Distance is shown only above 0.05 km (50 m), drive time only above 0.05 s, and linger only
     * when positive. The pluralized stop count is always included, and the parts are joined with a
     * middle dot.
     */
    private fun formatDayTotalsLine(
        app: Application,
        km: Double,
        driveSeconds: Double,
        lingerMin: Int,
        stopCount: Int,
    ): String {
        val parts = mutableListOf<String>()
        if (km > 0.05) {
            parts.add(app.getString(R.string.map_stat_km, km))
        }
        if (driveSeconds > 0.05) {
            parts.add(formatExportDuration(app, driveSeconds))
        }
        if (lingerMin > 0) {
            parts.add(app.getString(R.string.map_export_linger_min, lingerMin))
        }
        parts.add(
            app.resources.getQuantityString(
                R.plurals.map_stop_count,
                stopCount,
                stopCount,
            ),
        )
        return app.getString(
            R.string.map_export_day_totals_line,
            parts.joinToString(" \u00b7 "),
        )
    }

    private fun formatExportLegLine(
        app: Application,
        leg: TourMapApi.TourRouteLegDto,
        mode: String,
    ): String {
        // A zero distance shows a dash instead of "0 km".
        val dist =
            if (leg.distanceMeters > 0) {
                app.getString(R.string.map_stat_km, leg.distanceMeters / 1000.0)
            } else {
                app.getString(R.string.map_stat_dash)
            }
        val transit =
            app.getString(
                R.string.map_leg_transit,
                dist,
                formatExportDuration(app, leg.durationSeconds),
                mode,
            )
        return app.getString(R.string.map_export_leg_arrow, transit)
    }

    /** Matches by server stop ids first, then falls back to case-insensitive stop names. */
    private fun findLegBetween(
        legs: List<TourMapApi.TourRouteLegDto>,
        from: PlaceEntity,
        to: PlaceEntity,
    ): TourMapApi.TourRouteLegDto? {
        val fromId = from.serverPlaceId
        val toId = to.serverPlaceId
        // The id match needs both server ids; otherwise only names are compared.
        if (fromId != null && toId != null) {
            legs.firstOrNull { it.fromStopId == fromId && it.toStopId == toId }?.let { return it }
        }
        return legs.firstOrNull {
            it.fromName.equals(from.name, ignoreCase = true) &&
                it.toName.equals(to.name, ignoreCase = true)
        }
    }

    /**
     * A leg counts as visible if it has a positive distance or more than 0.05 s of duration.
     */
    private fun isExportLegVisible(leg: TourMapApi.TourRouteLegDto): Boolean =
        leg.distanceMeters > 0 || leg.durationSeconds > 0.05

    /**
     * Trimming and uppercasing with Locale.ROOT make the match case-insensitive. "Ferry" gives
     * ferry and "BIKE" gives cycling. An unknown value such as "Scooter" gives scooter, and a
     * blank value gives driving.
     */
    private fun formatTravelModeLabel(mode: String): String =
        when (mode.trim().uppercase(Locale.ROOT)) {
            "TRAIN", "TRANSIT", "PUBLIC_TRANSPORT" -> "transit"
            "PLANE", "FLIGHT", "FLY" -> "flight"
            "BOAT", "FERRY", "SHIP" -> "ferry"
            "NONE" -> "none"
            "BICYCLE", "BICYCLING", "CYCLING", "BIKE" -> "cycling"
            "DRIVE", "DRIVING", "CAR" -> "driving"
            "WALK", "WALKING" -> "walking"
            else -> mode.ifBlank { "driving" }.lowercase(Locale.ROOT)
        }

    /**
     * Seconds are truncated to whole minutes. 5399 s is 89 min, shown as 1 h 29 min; 7200 s shows
     * as 2 h; 59 s or any non-positive value shows as 0 min.
     */
    private fun formatExportDuration(
        app: Application,
        seconds: Double,
    ): String {
        if (seconds <= 0.0) {
            return app.getString(R.string.map_export_duration_m, 0)
        }
        val totalMinutes = (seconds / 60.0).toInt()
        return when {
            totalMinutes >= 60 && totalMinutes % 60 == 0 ->
                app.getString(R.string.map_export_duration_h, totalMinutes / 60)
            totalMinutes >= 60 ->
                app.getString(
                    R.string.map_export_duration_hm,
                    totalMinutes / 60,
                    totalMinutes % 60,
                )
            else -> app.getString(R.string.map_export_duration_m, totalMinutes)
        }
    }

    /**
     * A blank trip title falls back to the generic tour name before being put into the title
     * format.
     */
    fun exportTitle(): String {
        val ctx = getApplication<Application>()
        val title = _tripTitle.value.ifBlank { ctx.getString(R.string.map_export_tour_fallback) }
        return ctx.getString(R.string.map_export_title, title)
    }
}
