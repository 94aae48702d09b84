package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.realtime.PeerLivePin
import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.ItineraryPinDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.map.MapTileCacheRegistry
import com.lanvotia.anyaudioguide.map.TourRouteCache
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the tour map screen state as read-only StateFlows over private mutable ones. The realtime
 * collector started in init runs for the life of viewModelScope.
 */
class TourMapViewModel @Inject constructor(
    app: Application,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val tourMapApi: TourMapApi,
    private val tourLocationShare: TourLocationShare,
    private val appSettings: AppSettingsRepository,
    private val networkMonitor: NetworkMonitor,
    private val tripRealtime: TripRealtimeClient,
    private val routeCache: TourRouteCache,
    private val tileCacheRegistry: MapTileCacheRegistry,
    private val authRepository: AuthRepository,
) : AndroidViewModel(app) {

    private var onPrefetchAttached: ((String) -> Unit)? = null

    fun setPrefetchCallback(cb: (String) -> Unit) { onPrefetchAttached = cb }

    private var addressesObserveJob: Job? = null
    private var dayRouteJob: Job? = null
    private var routeJob: Job? = null
    private var stopsObserveJob: Job? = null

    /**
     * Starts at 0 and is compared against every realtime event's trip id.
     */
    private var tripId: Long = 0L

    private var lastStopSignature: List<Long>? = null

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    val stops: StateFlow<List<PlaceEntity>> = _stops.asStateFlow()

    private val _addresses = MutableStateFlow<List<TripAddressEntity>>(emptyList())
    val addresses: StateFlow<List<TripAddressEntity>> = _addresses.asStateFlow()

    private val _pins = MutableStateFlow<List<ItineraryPinDto>>(emptyList())
    val pins: StateFlow<List<ItineraryPinDto>> = _pins.asStateFlow()

    // Points of interest shown on the map.
    private val _pois = MutableStateFlow<List<PlaceEntity>>(emptyList())
    val pois: StateFlow<List<PlaceEntity>> = _pois.asStateFlow()

    // Per-day Google Maps route links.
    private val _dayLinks =
        MutableStateFlow<List<GoogleMapsDirLinks.DayRouteLink>>(emptyList())
    val dayLinks: StateFlow<List<GoogleMapsDirLinks.DayRouteLink>> = _dayLinks.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    // Network state from the monitor.
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline()

    /**
     * Starts at day index 0 rather than null, so the first day is selected before any default-day
     * logic runs.
     */
    private val _selectedDay = MutableStateFlow<Int?>(0)
    val selectedDay: StateFlow<Int?> = _selectedDay.asStateFlow()

    // Visibility toggles for the stops sheet and the pins; both shown by default.
    private val _showStops = MutableStateFlow(true)
    val showStops: StateFlow<Boolean> = _showStops.asStateFlow()

    private val _showPins = MutableStateFlow(true)
    val showPins: StateFlow<Boolean> = _showPins.asStateFlow()

    // Chosen travel mode for the route; defaults to "driving".
    private val _travelMode = MutableStateFlow("driving")
    val travelMode: StateFlow<String> = _travelMode.asStateFlow()

    // Export text for sharing; empty when there is none.
    private val _exportText = MutableStateFlow("")
    /**
     * Exposed as nullable, but the backing flow is non-null and starts as "", so collectors never
     * receive null from it.
     */
    val exportText: StateFlow<String?> = _exportText.asStateFlow()

    // Route preview text awaiting the user's decision; null = no preview pending.
    private val _pendingRoutePreview = MutableStateFlow<String?>(null)
    val pendingRoutePreview: StateFlow<String?> = _pendingRoutePreview.asStateFlow()

    // Location sharing toggle + the peer-pin flow.
    val shareLocation: StateFlow<Boolean> = tourLocationShare.sharingEnabled
    val peerPins: StateFlow<Map<Long, PeerLivePin>> = tourLocationShare.peerPins

    // Latest route result; null until one is loaded.
    private val _route = MutableStateFlow<TourMapApi.TourRouteDto?>(null)
    val route: StateFlow<TourMapApi.TourRouteDto?> = _route.asStateFlow()

    // Traffic-bar visibility.
    private val _trafficBarOpen = MutableStateFlow(false)
    val trafficBarOpen: StateFlow<Boolean> = _trafficBarOpen.asStateFlow()

    // Compare-modes sheet: open flag + the latest quote list.
    private val _modeSheetOpen = MutableStateFlow(false)
    val modeSheetOpen: StateFlow<Boolean> = _modeSheetOpen.asStateFlow()

    private val _modeQuotes =
        MutableStateFlow<List<TourMapApi.RouteModeQuoteDto>>(emptyList())
    val modeQuotes: StateFlow<List<TourMapApi.RouteModeQuoteDto>> = _modeQuotes.asStateFlow()

    // Loading flag for the mode quotes, kept separate from _busy.
    private val _modeQuotesLoading = MutableStateFlow(false)
    val modeQuotesLoading: StateFlow<Boolean> = _modeQuotesLoading.asStateFlow()

    // Index of the highlighted route leg; null = none.
    private val _highlightLegIndex = MutableStateFlow<Int?>(null)
    val highlightLegIndex: StateFlow<Int?> = _highlightLegIndex.asStateFlow()

    // Map camera focus request: a nonce bump plus the target coordinates.
    private val _routeFocusNonce = MutableStateFlow(0)
    /**
     * Observers should react to a change of this value, not to its size. Bumping it re-triggers
     * focus even when focusLatLng holds the same target.
     */
    val routeFocusNonce: StateFlow<Int> = _routeFocusNonce.asStateFlow()
    private val _focusLatLng = MutableStateFlow<Pair<Double, Double>?>(null)
    val focusLatLng: StateFlow<Pair<Double, Double>?> = _focusLatLng.asStateFlow()

    // Human-readable reason when a route isn't available; null = none.
    private val _routeUnavailableHint = MutableStateFlow<String?>(null)
    val routeUnavailableHint: StateFlow<String?> = _routeUnavailableHint.asStateFlow()

    // Whether the location-sharing prompt is open.
    private val _locationSharePromptOpen = MutableStateFlow(false)
    val locationSharePromptOpen: StateFlow<Boolean> = _locationSharePromptOpen.asStateFlow()

    // What the user has tapped. Single state slot - only one selection at a time.
    private val _selection = MutableStateFlow<TourMapSelection>(TourMapSelection.None)
    val selection: StateFlow<TourMapSelection> = _selection.asStateFlow()

    // Bumped to ask the stops list to scroll to the selected row.
    private val _selectionScrollNonce = MutableStateFlow(0)
    val selectionScrollNonce: StateFlow<Int> = _selectionScrollNonce.asStateFlow()

    // Readiness flag for the first load.
    private val _initialReady = MutableStateFlow(false)
    val initialReady: StateFlow<Boolean> = _initialReady.asStateFlow()

    // Trip title + start date. Null start date = no start date set.
    private val _tripTitle = MutableStateFlow("")
    val tripTitle: StateFlow<String> = _tripTitle.asStateFlow()

    private val _tripStartDate = MutableStateFlow<String?>(null)
    val tripStartDate: StateFlow<String?> = _tripStartDate.asStateFlow()

    // Inclusive day-chip count for the LazyRow. Null start date = no
    // itinerary attached, so zero chips. Otherwise the inclusive delta
    // between start and furthest stop date, floored at 1 so a trip with
    // only a start date still shows one "Day 1" chip.
    val dayChipCount: StateFlow<Int> = combine(_stops, _tripStartDate) { stops, startIso ->
        if (startIso.isNullOrBlank()) return@combine 0
        // A start date that fails ISO parsing is treated like a missing one, giving zero chips.
        val start = runCatching { LocalDate.parse(startIso) }.getOrNull() ?: return@combine 0
        val maxDayIdx = stops.maxOfOrNull { stop ->
            val date = runCatching { LocalDate.parse(stop.effectiveDate) }.getOrNull()
            if (date == null) 0 else ChronoUnit.DAYS.between(start, date).toInt()
        } ?: 0
        // Example: the furthest stop is 2 days after the start, so the index is 2 and there are 3
        // chips. If every stop falls on the start day, the index is 0 and there is 1 chip. If
        // there are no stops, maxOfOrNull gives null, then 0, then 1 chip.
        max(1, maxDayIdx + 1)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initialValue = 1)

    // Trip id the default-day selection was last applied for; -1 = none yet.
    private var dayDefaultAppliedForTrip: Long = -1L

    init {
        // Realtime events for the current trip; meta-only updates skip the
        // full refresh.
        viewModelScope.launch {
            tripRealtime.events.collect { evt ->
                if (evt.tripId != tripId) return@collect
                when (evt) {
                    // Meta-only updates reload just the trip meta and leave stops, pins and route
                    // untouched.
                    RealtimeEvent.UpdateTripMeta -> loadTripMeta()
                    RealtimeEvent.RefreshTrip -> refresh()
                    else -> {
                        // Stop ids are captured before and after refresh() and compared as ordered
                        // lists, so a reorder counts as a change just like an add or remove. The
                        // comparison only sees a change if _stops already holds the new list when
                        // refresh() returns. Otherwise no route recalculation is scheduled.
                        if (evt is RealtimeEvent.UpdateStops) {
                            val priorIds = _stops.value.map { it.id }
                            refresh()
                            val newIds = _stops.value.map { it.id }
                            if (newIds != priorIds) scheduleRouteAutoRecalc()
                        } else {
                            refresh()
                        }
                    }
                }
            }
        }
    }

}
