/*
 * Shares one fused-location subscription among named holders and publishes the latest position as
 * a StateFlow. acquire adds a holder and starts updates when needed. release removes a holder and,
 * once none are left, stops updates and clears the location. The holder set is guarded by
 * holdersLock, while the running flag is read outside the lock and set only by startInternal and
 * stopInternal. Updates arrive on the main looper through callback, which rechecks permission on
 * each result and drops all holders if it is gone.
 */
package com.lanvotia.anyaudioguide.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class LocationTracker @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
) {
    private val client = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Null until a fix arrives, and reset to null each time tracking stops with clearLocation set.
     */
    private val _location = MutableStateFlow<DeviceLocation?>(null)
    val location: StateFlow<DeviceLocation?> = _location.asStateFlow()

    /**
     * Volatile so a flag written on one thread is seen by acquire callers and by the lastLocation
     * listener on another.
     */
    @Volatile
    private var running = false

    /**
     * Holder names, deduplicated by the set; release stops tracking once this becomes empty.
     */
    private val holders = mutableSetOf<String>()
    private val holdersLock = Any()

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Permission can be revoked while updates are flowing; then holders are dropped and
            // updates removed instead of publishing the result.
            if (!hasPermission()) {
                log.ui("location_permission_lost", "stopping")
                forceStop()
                return
            }
            // A result without a last location is ignored, leaving the previous value in the flow.
            val loc = result.lastLocation ?: return
            // accuracyMeters is null when the fix reports no accuracy, so consumers can tell
            // unknown apart from zero.
            _location.value = DeviceLocation(
                latitude = loc.latitude,
                longitude = loc.longitude,
                accuracyMeters = if (loc.hasAccuracy()) loc.accuracy else null,
            )
            log.ui("location_update", "lat=${loc.latitude} lon=${loc.longitude} acc=${loc.accuracy}")
        }
    }

    fun hasPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either grant is enough to start tracking.
        return fine || coarse
    }

    fun acquire(holder: String) {
        val shouldStart =
            synchronized(holdersLock) {
                val added = holders.add(holder)
                log.ui("location_acquire", "holder=$holder n=${holders.size} added=$added")
                // Start when the holder is new, or when it was already listed but tracking is not
                // running (for example after a blocked start), so re-acquiring retries; a
                // duplicate acquire while running does nothing.
                added || !running
            }
        // Called outside the lock; the running check in startInternal keeps a second registration
        // from happening.
        if (shouldStart) {
            startInternal()
        }
    }

    fun release(holder: String) {
        val shouldStop =
            synchronized(holdersLock) {
                // Removing an unknown holder has no effect on the set, but if the set is empty
                // afterwards tracking still stops.
                holders.remove(holder)
                val empty = holders.isEmpty()
                log.ui("location_release", "holder=$holder n=${holders.size}")
                empty
            }
        if (shouldStop) {
            stopInternal(clearLocation = true)
        }
    }

    /** Legacy single-start (uses holder "legacy"). */
    fun start() {
        acquire(HOLDER_LEGACY)
    }

    /**
     * Clears every holder, including ones taken through acquire, so all users lose tracking at
     * once.
     */
    fun stop() {
        synchronized(holdersLock) { holders.clear() }
        stopInternal(clearLocation = true)
    }

    /** Stop immediately when permission is revoked. */
    private fun forceStop() {
        synchronized(holdersLock) { holders.clear() }
        stopInternal(clearLocation = true)
    }

    private fun startInternal() {
        // The early return keeps callback registered at most once per start.
        if (running) return
        // Without permission nothing is requested and running stays false, so a later acquire of
        // the same holder can retry.
        if (!hasPermission()) {
            log.ui("location_start_blocked", "no_permission")
            return
        }
        // Balanced power accuracy, roughly one update per 20 s, no faster than one per 10 s, and
        // only after moving at least 25 m.
        val request =
            LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, INTERVAL_MS)
                .setMinUpdateIntervalMillis(MIN_INTERVAL_MS)
                .setMinUpdateDistanceMeters(MIN_DISTANCE_M)
                .build()
        // If the request throws (for example when permission disappears between the check and the
        // call), the error is logged and running stays false.
        runCatching {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            running = true
            log.ui("location_tracking_started", "")
            // Seeds the flow with the cached last fix so consumers have a position before the
            // first interval; the running check drops it if tracking stopped meanwhile.
            client.lastLocation.addOnSuccessListener { loc ->
                if (loc != null && running) {
                    _location.value = DeviceLocation(
                        latitude = loc.latitude,
                        longitude = loc.longitude,
                        accuracyMeters = if (loc.hasAccuracy()) loc.accuracy else null,
                    )
                }
            }
        }.onFailure { e ->
            log.error(AppLogger.Area.UI, "location_start_failed", e.message.orEmpty(), e)
        }
    }

    private fun stopInternal(clearLocation: Boolean) {
        // Even when not running, clearLocation still resets the flow, so a stop after a blocked
        // start leaves null.
        if (!running) {
            if (clearLocation) _location.value = null
            return
        }
        // A failed removal is ignored; running is cleared either way so a later start can register
        // again.
        runCatching { client.removeLocationUpdates(callback) }
        running = false
        if (clearLocation) _location.value = null
        log.ui("location_tracking_stopped", "")
    }

    companion object {
        private const val INTERVAL_MS = 20_000L
        private const val MIN_INTERVAL_MS = 10_000L
        private const val MIN_DISTANCE_M = 25f
        /**
         * Holder names that callers pass to acquire and release; each is an independent claim on
         * tracking.
         */
        const val HOLDER_GUIDE = "guide"
        const val HOLDER_INTERVIEW = "interview"
        const val HOLDER_SHARE = "share"
        const val HOLDER_QUICK_START = "quick_start"
        private const val HOLDER_LEGACY = "legacy"
    }
}
