/*
 * Shares this device's live position with a server-side trip and collects other travellers'
 * positions for the same trip. The collector started by bind drops events for any other server
 * trip and keeps a map of peer pins keyed by user id. onTripBound and onTripCleared switch the
 * current trip, while setSharing and setSessionAllowsGps decide whether a publishing loop runs.
 * That loop runs only while sharing is enabled and the session allows GPS, holds a tracker
 * use-count, and reads the tracker's latest location every interval. bind must come first, because
 * preference writes and publishing launch on the stored scope and are skipped while it is null.
 */
package com.lanvotia.anyaudioguide.data.realtime

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Samples GPS on an interval and publishes movement (or a relaxed heartbeat)
 * to the server; merges peer pins from [TripRealtimeClient.events].
 */
@Singleton
class TourLocationShare @Inject constructor(
    private val tripRealtime: TripRealtimeClient,
    private val locationTracker: LocationTracker,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    /**
     * Each change assigns a new map, so collectors of peerPins are notified.
     */
    private val _peerPins = MutableStateFlow<Map<Long, PeerLivePin>>(emptyMap())
    val peerPins: StateFlow<Map<Long, PeerLivePin>> = _peerPins.asStateFlow()

    private val _sharingEnabled = MutableStateFlow(false)
    val sharingEnabled: StateFlow<Boolean> = _sharingEnabled.asStateFlow()

    private var scope: CoroutineScope? = null
    private var localTripId: Long? = null
    private var serverTripId: Long? = null
    private var eventJob: Job? = null
    private var publishJob: Job? = null
    /**
     * Server trip the current publishing loop serves; startPublishing compares it to decide
     * whether to reuse the loop and keep the last-sent position.
     */
    private var publishTripId: Long? = null
    private var lastSentLat: Double? = null
    private var lastSentLon: Double? = null
    /**
     * Starts at zero and is not reset on disable or trip change, so the first send in a process is
     * always due.
     */
    private var lastSentAtMs: Long = 0L
    /** Whether the current guide session currently allows GPS use. */
    private var sessionAllowsGps: Boolean = false
    /** True while we hold a LocationTracker use-count. */
    private var trackerHeld: Boolean = false

    fun bind(scope: CoroutineScope) {
        this.scope = scope
        // Only one collector is ever launched; a later bind only changes the scope used for new
        // launches.
        if (eventJob != null) return
        eventJob = scope.launch {
            tripRealtime.events.collect { ev ->
                val sid = serverTripId ?: return@collect
                if (ev.trip_id == null || ev.trip_id != sid) return@collect
                when (ev.type) {
                    "sharing_ended" -> _peerPins.value = emptyMap()
                    "location_share" -> {
                        val uid = ev.user_id ?: return@collect
                        // A missing sharing flag counts as sharing; only an explicit false, or a
                        // missing coordinate, removes the user's pin.
                        val sharing = ev.sharing != false
                        val lat = ev.latitude
                        val lon = ev.longitude
                        if (!sharing || lat == null || lon == null) {
                            _peerPins.value = _peerPins.value - uid
                            return@collect
                        }
                        val name = ev.display_name?.takeIf { it.isNotBlank() } ?: "Traveller"
                        _peerPins.value = _peerPins.value + (
                            uid to PeerLivePin(uid, name, lat, lon)
                            )
                    }
                }
            }
        }
    }

    /**
     * Pins are cleared at once, while the stored preference is read asynchronously; a null or
     * false preference leaves sharing off, and a missing permission also stores false.
     */
    fun onTripBound(localTripId: Long, serverTripId: Long?) {
        this.localTripId = localTripId
        this.serverTripId = serverTripId
        _peerPins.value = emptyMap()
        scope?.launch {
            val pref = appSettings.getShareLocationPreference(localTripId)
            if (pref != true) {
                setSharing(false)
                return@launch
            }
            if (!locationTracker.hasPermission()) {
                appSettings.setShareLocationPreference(localTripId, false)
                setSharing(false)
                return@launch
            }
            setSharing(true)
        }
    }

    /**
     * Sharing is turned off before the ids are cleared, so it can still store the preference and
     * notify the old server trip.
     */
    fun onTripCleared() {
        setSharing(false)
        localTripId = null
        serverTripId = null
        _peerPins.value = emptyMap()
    }

    /**
     * Disabling always succeeds; enabling needs a positive server trip id and location permission,
     * and otherwise forces the flag back to false.
     */
    fun setSharing(enabled: Boolean) {
        val was = _sharingEnabled.value
        val localId = localTripId
        val sid = serverTripId
        if (!enabled) {
            _sharingEnabled.value = false
            if (TourLocationShareRules.persistShareOff(TourLocationShareRules.ShareOffReason.Explicit) &&
                localId != null && localId > 0
            ) {
                scope?.launch { appSettings.setShareLocationPreference(localId, false) }
            }
            stopPublishing()
            releaseTracker()
            // The stop message goes out only if sharing was on, so repeated disables send nothing
            // further.
            if (was && sid != null && sid > 0) tripRealtime.sendLocationShare(sid, false)
            lastSentLat = null
            lastSentLon = null
            return
        }
        if (sid == null || sid <= 0) {
            log.ui("location_share_no_server", "local=$localId")
            _sharingEnabled.value = false
            return
        }
        if (!locationTracker.hasPermission()) {
            log.ui("location_share_no_permission", "trip=$sid")
            _sharingEnabled.value = false
            if (TourLocationShareRules.persistShareOff(
                    TourLocationShareRules.ShareOffReason.NoPermission,
                ) && localId != null && localId > 0
            ) {
                scope?.launch { appSettings.setShareLocationPreference(localId, false) }
            }
            return
        }
        _sharingEnabled.value = true
        if (localId != null && localId > 0) {
            scope?.launch { appSettings.setShareLocationPreference(localId, true) }
        }
        // With sharing on but the session paused, the flag stays true and publishing starts later
        // through setSessionAllowsGps.
        if (TourLocationShareRules.shouldPublish(_sharingEnabled.value, sessionAllowsGps)) {
            startPublishing(sid)
        } else {
            log.ui("location_share_paused_session", "trip=$sid")
        }
    }

    /** Pauses or resumes GPS publishing for the current guide session. */
    fun setSessionAllowsGps(active: Boolean) {
        // Repeated calls with the same value are ignored, so the tracker is never acquired or
        // released twice.
        if (sessionAllowsGps == active) return
        sessionAllowsGps = active
        if (!active) {
            stopPublishing()
            releaseTracker()
            val localId = localTripId
            if (TourLocationShareRules.persistShareOff(
                    TourLocationShareRules.ShareOffReason.SessionPause,
                ) && localId != null && localId > 0
            ) {
                scope?.launch { appSettings.setShareLocationPreference(localId, false) }
            }
            log.ui("location_share_session_pause", "")
            return
        }
        // Resuming restarts the loop only if sharing is already on, and rechecks the server id and
        // permission first.
        if (TourLocationShareRules.shouldPublish(_sharingEnabled.value, true)) {
            val sid = serverTripId
            if (sid != null && sid > 0 && locationTracker.hasPermission()) {
                startPublishing(sid)
            }
        }
        log.ui("location_share_session_resume", "sharing=${_sharingEnabled.value}")
    }

    private fun startPublishing(serverTripId: Long) {
        // trackerHeld pairs each acquire with exactly one release in releaseTracker.
        if (!trackerHeld) {
            locationTracker.acquire("share")
            trackerHeld = true
        }
        // A running loop for the same trip is reused. The tracker is still acquired above when needed.
        if (publishJob?.isActive == true && publishTripId == serverTripId) return
        publishJob?.cancel()
        if (publishTripId != serverTripId) {
            // A new trip gets the current position on its first tick, as after re-enabling.
            lastSentLat = null
            lastSentLon = null
        }
        publishTripId = serverTripId
        publishJob = scope?.launch {
            // The condition is checked again after every delay, so clearing either flag ends the
            // loop even without a cancel.
            while (isActive && _sharingEnabled.value && sessionAllowsGps) {
                val loc = locationTracker.location.value
                if (loc != null) {
                    maybePublish(serverTripId, loc.latitude, loc.longitude)
                }
                delay(PUBLISH_INTERVAL_MS)
            }
        }
    }

    private fun stopPublishing() {
        publishJob?.cancel()
        publishJob = null
    }

    private fun releaseTracker() {
        if (trackerHeld) {
            locationTracker.release("share")
            trackerHeld = false
        }
    }

    /**
     * Sends when the position moved more than MIN_MOVE_DEG on either axis; an unmoved position is
     * resent only after FORCE_PUBLISH_MS. Example: last send at 0 s with no movement; the tick at
     * 45 s is due but under 60 s, so it is skipped; the tick at 90 s sends.
     */
    private fun maybePublish(serverTripId: Long, lat: Double, lon: Double) {
        val now = System.currentTimeMillis()
        val last = lastSentLat
        val lastLon = lastSentLon
        val moved = last == null || lastLon == null ||
            abs(lat - last) > MIN_MOVE_DEG ||
            abs(lon - lastLon) > MIN_MOVE_DEG
        val due = now - lastSentAtMs >= PUBLISH_INTERVAL_MS
        if (!moved && !due) return
        if (!moved && now - lastSentAtMs < FORCE_PUBLISH_MS) return
        tripRealtime.sendLocationShare(serverTripId, true, lat, lon)
        lastSentLat = lat
        lastSentLon = lon
        lastSentAtMs = now
        log.ui("location_share_sent", "trip=$serverTripId")
    }

    companion object {
        /**
         * Both the loop tick and the due threshold use this value, so an unmoved heartbeat lands
         * on the second tick after a send.
         */
        private const val PUBLISH_INTERVAL_MS = 45_000L
        private const val FORCE_PUBLISH_MS = 60_000L
        /** ~55 m at the equator. */
        private const val MIN_MOVE_DEG = 0.0005
    }
}
