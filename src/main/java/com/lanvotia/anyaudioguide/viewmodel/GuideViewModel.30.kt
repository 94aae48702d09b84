package com.lanvotia.anyaudioguide.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.engage.EngageDistanceFormat
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.forPlace
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.location.ApproachThreshold
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    internal val tripRepository: TripRepository,
    internal val voiceSession: VoiceSessionController,
    private val locationTracker: LocationTracker,
    private val guideNotifier: GuideNotifier,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    internal val tripSync: TripSync,
    private val log: AppLogger,
) : ViewModel() {

    private companion object {
        /**
         * Alerts stay silent until the device has moved at least this far (metres) from the
         * baseline fix, so opening a trip near a stop does not announce it at once.
         */
        const val ALERT_GPS_MIN_TRAVEL_M = 500.0
    }

    internal val _activeTrip = MutableStateFlow<TripEntity?>(null)
    internal val _tripOpenProgress = MutableStateFlow(TripOpenProgress())
    internal val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    val stops: StateFlow<List<PlaceEntity>> = _stops.asStateFlow()
    internal val _message = MutableStateFlow<String?>(null)
    internal val gpsAlertLatch = GpsAlertLatch()
    private var cachedPois: List<PlaceEntity> = emptyList()
    private var cachedAddresses: List<TripAddressEntity> = emptyList()

    private fun refreshGuideSessionNotification(state: GuideSessionNotifState) {
        // An inactive session or a missing trip id tears down all three keep-alive tags and the
        // plain notification, so nothing outlives the session.
        if (!state.sessionActive || state.tripId == null) {
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
            handsFreeKeepAlive.release("guide_location")
            guideNotifier.cancelGuideSessionNotification()
            return
        }

        // Location counts as followed only with location permission and either GPS on or sharing
        // on.
        val gpsFollowing = locationTracker.hasPermission() && (state.gpsOn || state.sharing)

        // Recording wins over hands-free, which wins over the mic-unavailable notice; the tour
        // title text shows only when none of these apply.
        val text = when {
            state.recording -> context.getString(R.string.notify_guide_recording)
            state.handsFree -> context.getString(R.string.notify_hands_free_guide)
            state.micUnavailable -> context.getString(R.string.msg_hands_free_stopped_mic)
            else -> {
                val title = _activeTrip.value?.title?.trim().orEmpty().ifBlank {
                    context.getString(R.string.settings_current_tour_fallback)
                }
                if (gpsFollowing) {
                    context.getString(R.string.notify_guide_ready_following, title)
                } else {
                    context.getString(R.string.notify_guide_ready, title)
                }
            }
        }

        val tapToSpeakActive =
            !state.handsFree && state.recording &&
                voiceSession.activeMode() == VoiceInputMode.TapToSpeak
        // A mic foreground service is held only with RECORD_AUDIO granted, and only for an active
        // hands-free session or a tap-to-speak recording in progress.
        val needsMicForegroundService =
            hasMicPermission() && ((state.handsFree && state.sessionActive) || tapToSpeakActive)

        if (needsMicForegroundService) {
            // The two mic tags are exclusive: the other one is released before acquiring, so at
            // most one mic keep-alive is held.
            if (state.handsFree) {
                handsFreeKeepAlive.release("guide_tap_record")
                handsFreeKeepAlive.acquire(
                    "guide",
                    text,
                    state.tripId,
                    true,
                    true,
                    state.recording,
                    true,
                    shareEnabled = false,
                    locationAccess = gpsFollowing,
                )
            } else {
                handsFreeKeepAlive.release("guide")
                handsFreeKeepAlive.acquire(
                    "guide_tap_record",
                    text,
                    state.tripId,
                    true,
                    false,
                    recording = true,
                    allowMicBackground = true,
                    shareEnabled = false,
                    locationAccess = gpsFollowing,
                )
            }
        } else {
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
        }

        // GPS location foreground service keeps shared/following location alive
        if (gpsFollowing) {
            // Location runs under its own tag, separate from the mic tags, so it can be held with
            // or without a mic service.
            handsFreeKeepAlive.acquire(
                "guide_location",
                text,
                state.tripId,
                true,
                state.handsFree,
                state.recording,
                allowMicBackground = false,
                shareEnabled = true,
                locationAccess = true,
            )
        } else {
            handsFreeKeepAlive.release("guide_location")
        }

        // Plain notification as fallback (neither mic nor location foreground service active).
        if (!needsMicForegroundService && !gpsFollowing) {
            guideNotifier.showGuideSessionNotification(
                text = text,
                tripId = state.tripId,
                handsFree = state.handsFree,
                recording = state.recording,
                allowMicBackground = false,
            )
        }
    }

    fun setTapToSpeakEnabled(enabled: Boolean) {
        setTourChatSessionActive(enabled)
    }

    fun logPermissionResult(results: Map<String, Boolean>) {
        val summary = results.entries.joinToString { (k, v) -> "$k=$v" }
        log.permission("permission_result", summary)
    }

    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns null when no stop has status "CURRENT".
     */
    fun currentStopName(): String? = _stops.value.firstOrNull { it.status == "CURRENT" }?.name

    fun nextStopInfo(): String? = TourMapItineraryProgress.nextStop(_stops.value)?.name

    fun hasNextStop(): Boolean = TourMapItineraryProgress.nextStop(_stops.value) != null

    fun advanceToNextStop() {
        val trip = _activeTrip.value ?: return
        viewModelScope.launch {
            // The local advance comes first, and stops are reloaded before the server call, so the
            // UI moves on even if the server call fails.
            val nextName = tripRepository.advanceCurrentStop(trip.id)
            _stops.value = tripRepository.getStopPlaces(trip.id)
            cachedAddresses = tripRepository.getAddresses(trip.id)
            // A new current stop resets per-address alert state, so alerts can fire again.
            gpsAlertLatch.clear()
            // Server failure is swallowed; the local advance stands either way.
            runCatching { tripSync.advanceStopOnServer(trip.id) }
            // Read again after the server call so the list matches the repository after it.
            _stops.value = tripRepository.getStopPlaces(trip.id)
            publishDashboardCurrentStopFromStops()
            if (nextName != null) {
                _message.value = context.getString(R.string.msg_now_at_stop, nextName)
                log.ui("stop_advanced", "tripId=${trip.id} current=$nextName")
            } else {
                _message.value = context.getString(R.string.msg_no_more_stops)
                log.ui("stop_advanced", "tripId=${trip.id} end")
            }
        }
    }

    private fun resetAlertTravelGate() {
        alertTravelUnlocked = false
        // Current position is the reference — next movement measures travel from here
        val current = locationTracker.location.value
        alertGpsBaselineLat = current?.latitude
        alertGpsBaselineLon = current?.longitude
    }

    private var alertTravelUnlocked = false
    private var alertGpsBaselineLat: Double? = null
    private var alertGpsBaselineLon: Double? = null

    private fun maybeAlertApproachingStop(
        latitude: Double,
        longitude: Double,
        stops: List<PlaceEntity>,
        stopLeadMinutes: Int,
        poiLeadMinutes: Int,
        stopAlertsOn: Boolean,
        poiAlertsOn: Boolean,
    ) {
        // No approach alerts while a trip is still opening.
        if (_tripOpenProgress.value.active) return

        if (!alertTravelUnlocked) {
            val baseLat = alertGpsBaselineLat
            val baseLng = alertGpsBaselineLon
            // The first fix after a reset only sets the baseline. Example: baseline set, a fix 300
            // m away returns; a later fix 520 m away unlocks alerts until the next reset.
            if (baseLat == null || baseLng == null) {
                alertGpsBaselineLat = latitude
                alertGpsBaselineLon = longitude
                return
            }
            val traveled = Geo.distanceMeters(baseLat, baseLng, latitude, longitude)
            if (traveled < ALERT_GPS_MIN_TRAVEL_M) return
            alertTravelUnlocked = true
            log.ui("gps_alert_travel_unlocked", "movedM=${traveled.toInt()}")
        }

        val next = TourMapItineraryProgress.nextStop(stops)
        val nextLat = next?.let { pinLat(it, cachedAddresses) }
        val nextLng = next?.let { pinLng(it, cachedAddresses) }
        val transport = _activeTrip.value?.transportNotes
        val transportMode = _activeTrip.value?.transportMode

        // A stop alert needs pin coordinates; a next stop without them is skipped.
        if (stopAlertsOn && next != null && nextLat != null && nextLng != null) {
            val stopRadius = ApproachThreshold.radiusMeters(
                stopLeadMinutes,
                transport,
                next.travelDurationS,
                next.travelDistanceM,
                transportMode,
            )
            fireApproachIfNear(next, latitude, longitude, nextLat, nextLng, stopRadius)
        }

        if (poiAlertsOn) {
            // The POI radius omits the leg duration and distance that the stop radius uses.
            val poiR = ApproachThreshold.radiusMeters(
                leadMinutes = poiLeadMinutes,
                transportNotes = transport,
                transportMode = transportMode,
            )
            maybeAlertNearPoi(latitude, longitude, poiR)
        }
    }

    private fun gpsAlertKey(place: PlaceEntity): String? {
        val address = forPlace(cachedAddresses, place)
        // The address's server id takes precedence over the place's own addressId; the resulting
        // key may be null.
        val serverId = address?.serverAddressId ?: place.addressId
        return GpsAlertLatch.key(
            serverAddressId = serverId,
            mapsPlaceId = address?.mapsPlaceId,
            latitude = address?.latitude,
            longitude = address?.longitude,
        )
    }

    private fun maybeAlertNearPoi(latitude: Double, longitude: Double, radiusMeters: Double) {
        val now = System.currentTimeMillis()
        // POIs without pin coordinates or with a blank name are never considered.
        val withDistance = cachedPois.mapNotNull { poi ->
            val lat = pinLat(poi, cachedAddresses) ?: return@mapNotNull null
            val lng = pinLng(poi, cachedAddresses) ?: return@mapNotNull null
            if (poi.name.isBlank()) return@mapNotNull null
            Triple(poi, Geo.distanceMeters(latitude, longitude, lat, lng), gpsAlertKey(poi))
        }.sortedBy { it.second }

        var spoke = false
        // Every POI is fed to the latch on each fix, nearest first, so its state stays current
        // even after one has fired; only the nearest firing POI is spoken.
        for ((poi, distance, alertKey) in withDistance) {
            val decision = gpsAlertLatch.onFix(alertKey, distance, radiusMeters, now)
            if (decision == GpsAlertLatch.Decision.Suppress) {
                log.ui("gps_alert_suppressed_same_address", "key=$alertKey name=${poi.name}")
            }
            if (!spoke && decision == GpsAlertLatch.Decision.Fire) {
                spoke = true
                val meters = distance.toInt()
                val travelSeconds = estimateTravelSeconds(meters)
                val distancePhrase = EngageDistanceFormat.formatPreferMinutes(
                    distanceMeters = meters,
                    travelSeconds = travelSeconds,
                )
                // The message shows raw metres, while the engage event gets the minutes-preferred
                // phrase.
                _message.value = context.getString(R.string.msg_near_place, poi.name, meters)
                fireGpsEngage(
                    kind = "poi",
                    name = poi.name,
                    distanceLabel = distancePhrase,
                    distanceM = meters,
                    radiusM = radiusMeters,
                    latch = decision.name,
                    placeId = poi.id.takeIf { it > 0 },
                )
                log.ui(
                    "poi_alert",
                    "id=${poi.id} name=${poi.name} distanceM=$meters radiusM=${radiusMeters.toInt()} latch=$decision",
                )
            }
        }
    }
}
