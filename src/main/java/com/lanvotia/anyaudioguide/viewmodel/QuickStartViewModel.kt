/*
 * Backs a quick-start screen that turns one chosen place into a new site-guide trip. Device
 * location feeds a debounced collector that refreshes a distance-sorted nearby list and the
 * curated destinations, and also biases place search. Search results, browse destinations and
 * nearby rows are each normalized into a QuickStartPlace, which startSiteGuide hands to the trip
 * repository before passing the new trip id and opener text to the caller. Failures are reported
 * through the shared message flow rather than thrown, and screen enter, leave and onCleared
 * acquire and release the location tracker under the same key.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import androidx.compose.runtime.mutableStateOf
import com.lanvotia.anyaudioguide.ui.components.PlaceAutocompleteSuggestion
import com.lanvotia.anyaudioguide.ui.trip.quickStartOpenerText
import com.lanvotia.anyaudioguide.ui.trip.searchPlaces
import com.lanvotia.anyaudioguide.ui.trip.toQuickStartPlace
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Quick Start site-guide mode: place search → [TripRepository.createSiteQuickStartTrip].
 */
@HiltViewModel
class QuickStartViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val tourMapApi: TourMapApi,
    private val locationTracker: LocationTracker,
    private val destinationsRepository: DestinationsRepository,
    private val log: AppLogger,
) : ViewModel() {

    /**
     * True while a trip is being created; startSiteGuide returns early while it is set, and its
     * finally block always resets it.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Holds one user-facing notice at a time; each failure path overwrites it and clearMessage
     * resets it to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Asks the tracker on every read, so it reflects a permission granted after construction.
     */
    val hasLocationPermission: Boolean get() = locationTracker.hasPermission()

    /**
     * Written only by refreshNearby, always sorted by ascending distanceM.
     */
    private val _nearby = MutableStateFlow<List<TourMapApi.NearbyPlace>>(emptyList())
    val nearby: StateFlow<List<TourMapApi.NearbyPlace>> = _nearby.asStateFlow()

    /**
     * Also serves as the re-entrancy guard checked at the top of refreshNearby.
     */
    private val _nearbyLoading = MutableStateFlow(false)
    val nearbyLoading: StateFlow<Boolean> = _nearbyLoading.asStateFlow()

    /**
     * Exposed straight from the repository, so retryDestinations and the init collector update
     * these without any copying here.
     */
    val destinations: StateFlow<List<BrowseDestinationDto>> = destinationsRepository.destinations
    val destinationsRefreshing: StateFlow<Boolean> = destinationsRepository.isRefreshing
    val destinationsError: StateFlow<String?> = destinationsRepository.lastError

    /**
     * Shared while the UI collects and kept for 5 seconds after the last collector leaves; starts
     * as null until the tracker emits.
     */
    val userLocation: StateFlow<DeviceLocation?> =
        locationTracker.location.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** True as soon as a GPS fix exists. */
    val hasLocationFix: StateFlow<Boolean> =
        userLocation
            .map { it != null }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        // Collects the tracker's flow directly rather than userLocation, so refreshes run for the
        // view model's whole lifetime regardless of UI subscribers.
        viewModelScope.launch {
            // Refresh nearby places and destinations once location updates settle.
            locationTracker.location.debounce(400).collect { loc ->
                if (loc == null) return@collect
                // Nearby refresh finishes before the destinations refresh starts, since both run
                // in sequence inside one collect call.
                refreshNearby(loc.latitude, loc.longitude)
                destinationsRepository.refreshIfNeeded(loc.latitude, loc.longitude)
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun onScreenEnter() {
        // Without permission nothing is acquired here; onPermissionGranted does it once the user
        // allows location.
        if (locationTracker.hasPermission()) locationTracker.acquire("quick_start")
    }

    /** Called after the user grants location permission. */
    fun onPermissionGranted() {
        locationTracker.acquire("quick_start")
    }

    fun onScreenLeave() {
        // Releases with the same key used by acquire; onCleared repeats the release for the case
        // where the screen never reported leaving.
        locationTracker.release("quick_start")
    }

    override fun onCleared() {
        locationTracker.release("quick_start")
        super.onCleared()
    }

    fun retryDestinations() {
        // Does nothing without a current fix; force makes the repository refresh even when it
        // would otherwise skip.
        val loc = locationTracker.location.value ?: return
        viewModelScope.launch { destinationsRepository.refreshIfNeeded(loc.latitude, loc.longitude, force = true) }
    }

    suspend fun autocompletePlaces(query: String, sessionToken: String?): List<TourMapApi.PlaceHit> {
        val gps = locationTracker.location.value
        return try {
            // The region bias is a single PlaceBias at the current fix, or an empty list when
            // there is no fix.
            tourMapApi.autocompletePlaces(
                query = query,
                displayRegionBias = gps?.let { TourMapApi.PlaceBias(it.latitude, it.longitude) }?.let { listOf(it) }.orEmpty(),
                sessionToken = sessionToken,
            ).results
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming an error message
            // and an empty list.
            throw e
        } catch (e: TourMapApi.MapApiException) {
            // NotSynced shows a sign-in prompt; Failed shows the server's detail text as is.
            // Either way the caller just sees an empty list.
            _message.value = when (e.error) {
                TourMapApi.MapApiError.NotSynced -> context.getString(R.string.msg_sign_in_search_places)
                is TourMapApi.MapApiError.Failed -> e.error.detail
            }
            emptyList()
        } catch (e: Exception) {
            _message.value = context.getString(R.string.msg_place_search_failed)
            log.warn(AppLogger.Area.NETWORK, "quick_start_autocomplete_fail", e.message ?: "error")
            emptyList()
        }
    }

    suspend fun resolvePlaceDetails(placeId: String, sessionToken: String?): TourMapApi.PlaceHit? = try {
        tourMapApi.placeDetails(placeId = placeId, sessionToken = sessionToken)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any non-cancellation failure becomes null, with the message already set for the screen.
        _message.value = context.getString(R.string.msg_could_not_load_place)
        log.warn(AppLogger.Area.NETWORK, "quick_start_details_fail", e.message ?: "error")
        null
    }

    /** Place suggestions for the search field, nearest first (see [searchPlaces]). */
    suspend fun autocomplete(query: String, sessionToken: String, userLocation: DeviceLocation?): List<PlaceAutocompleteSuggestion> {
        // searchPlaces writes into state holders, so each argument is wrapped in a fresh holder
        // and the result is read back from suggestions after the call returns.
        val suggestions = mutableStateOf<List<PlaceAutocompleteSuggestion>>(emptyList())
        searchPlaces(query, this, mutableStateOf(sessionToken), mutableStateOf(userLocation), context, suggestions, mutableStateOf(true))
        return suggestions.value
    }

    /** The picked suggestion's place from its details; null without a place id or when the lookup fails. */
    suspend fun resolveSuggestion(suggestion: PlaceAutocompleteSuggestion, sessionToken: String?): QuickStartPlace? {
        // A missing place id and a failed details lookup both give null; resolvePlaceDetails has
        // already set the message in the second case.
        val detail = suggestion.placeId?.let { resolvePlaceDetails(it, sessionToken) } ?: return null
        return suggestion.toQuickStartPlace(detail)
    }

    /** Resolve a curated destination to a [QuickStartPlace] via place autocomplete, like a search (records tap too). */
    suspend fun resolveBrowseDestination(item: BrowseDestinationDto, sessionToken: String?): QuickStartPlace? {
        // Launched separately so the click is recorded without waiting on place resolution, even
        // if resolution later fails.
        viewModelScope.launch { destinationsRepository.recordClick(item) }
        // Only the first autocomplete hit for the destination's name is used; an empty result
        // replaces any message autocompletePlaces set.
        val hit = autocompletePlaces(query = item.name, sessionToken = sessionToken).firstOrNull()
            ?: run {
                _message.value = context.getString(R.string.msg_could_not_load_place)
                return null
            }
        // Falls back to the autocomplete hit itself when it has no place id or its details lookup
        // returns null.
        val detail = hit.placeId?.let { resolvePlaceDetails(it, sessionToken) } ?: hit
        val lat = detail.latitude
        val lng = detail.longitude
        if (lat == null || lng == null) {
            _message.value = context.getString(R.string.msg_could_not_load_place)
            return null
        }
        // For displayName "Colosseum, Rome, Italy" the title is "Colosseum"; a blank part before
        // the comma falls back to the destination's name.
        val title = detail.displayName.substringBefore(",").trim().ifBlank { item.name }
        // Without a formatted address, the example above gives "Rome, Italy"; a displayName with
        // no comma gives "", so the address falls back to the title.
        val address = detail.formattedAddress?.trim().orEmpty()
            .ifBlank { detail.displayName.substringAfter(",", "").trim() }
            .ifBlank { title }
        return QuickStartPlace(
            name = title,
            address = address,
            latitude = lat,
            longitude = lng,
            mapsPlaceId = detail.placeId,
        )
    }

    /**
     * A blank address is replaced by the name, so the address is blank only if the name is too.
     */
    fun nearbyToPlace(row: TourMapApi.NearbyPlace): QuickStartPlace =
        QuickStartPlace(
            name = row.name,
            address = row.address.ifBlank { row.name },
            latitude = row.latitude,
            longitude = row.longitude,
            mapsPlaceId = row.placeId,
        )

    fun startSiteGuide(place: QuickStartPlace, onStarted: (tripId: Long, openerText: String) -> Unit) {
        // The name check runs before any coroutine starts, so a blank name only sets the message.
        if (_busy.value) return
        val name = place.name.trim()
        if (name.isEmpty()) {
            _message.value = context.getString(R.string.quick_start_need_place)
            return
        }
        viewModelScope.launch {
            _busy.value = true
            try {
                // The trimmed name is sent as the place query, while the address and coordinates
                // are passed unchanged.
                val tripId = tripRepository.createSiteQuickStartTrip(
                    placeQuery = name,
                    address = place.address,
                    lat = place.latitude,
                    lng = place.longitude,
                    mapsPlaceId = place.mapsPlaceId,
                    interests = context.getString(R.string.interests_default_sightseeing),
                )
                // Runs after creation because it needs the new trip id; if it throws, onStarted is
                // not called.
                tripSync.disableStopAdvanceBarIfSingleStop(tripId)
                val openerText = quickStartOpenerText(
                    name = name,
                    address = place.address,
                    mapsPlaceId = place.mapsPlaceId,
                    latitude = place.latitude,
                    longitude = place.longitude,
                )
                log.ui("quick_start_created", "tripId=$tripId name=${name}")
                // Called only after both repository calls and the opener text succeed, on
                // viewModelScope's main-thread dispatcher.
                onStarted(tripId, openerText)
            } catch (e: Exception) {
                // The exception's own message is shown when present, otherwise a generic
                // create-failed string.
                _message.value = e.message ?: context.getString(R.string.quick_start_create_failed)
                log.warn(AppLogger.Area.DB, "quick_start_create_fail", e.message ?: "error")
            } finally {
                _busy.value = false
            }
        }
    }

    private suspend fun refreshNearby(lat: Double, lng: Double) {
        // A location that arrives while a request is in flight is dropped, not queued; the next
        // debounced fix triggers the next refresh.
        if (_nearbyLoading.value) return
        _nearbyLoading.value = true
        try {
            _nearby.value = tourMapApi.nearbyPlaces(lat, lng).sortedBy { it.distanceM }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previously loaded list is kept, so the screen keeps showing the last
            // good results.
            log.warn(AppLogger.Area.NETWORK, "quick_start_nearby_fail", e.message ?: "error")
            if (_nearby.value.isEmpty()) _nearby.value = emptyList()
        } finally {
            // Cleared in finally so a failure or cancellation cannot leave the guard stuck and
            // block later refreshes.
            _nearbyLoading.value = false
        }
    }
}
