package com.lanvotia.anyaudioguide.location

import com.lanvotia.anyaudioguide.domain.model.TransportMode

/**
 * Pure distance / alert-state predicates.
 */
object ApproachThreshold {
    /** Pure gate. */
    fun shouldEvaluateAlerts(gpsOn: Boolean, alertsOn: Boolean, hasLocation: Boolean): Boolean =
        gpsOn && alertsOn && hasLocation

    /**
     * Turns lead minutes into a trigger radius.
     * `radius = leadMin × speed × 60`, clamped to [50 m, 5000 m].
     *
     * When [travelDurationS] and [travelDistanceM] are available, the
     * implied speed is computed from actual data. Otherwise falls back to
     * [transportSpeedMps] using the structured [transportMode] enum when
     * available, with substring-based inference as a fallback.
     */
    fun radiusMeters(
        leadMinutes: Int,
        transport: String?,
        travelDurationS: Double? = null,
        travelDistanceM: Double? = null,
        transportMode: String? = null,
    ): Double {
        val speedMps = impliedSpeedMps(transport, travelDurationS, travelDistanceM, transportMode)
        // A negative lead counts as zero and then clamps up to 50 m. Example: 30 min walking is 30
        // × 1.4 × 60 = 2520 m; 15 min driving is 12600 m, capped to 5000 m.
        return (leadMinutes.coerceAtLeast(0) * speedMps * 60.0).coerceIn(MIN_RADIUS_METERS, MAX_RADIUS_METERS)
    }

    /**
     * Compute implied speed from route timing when available, otherwise
     * fall back to transport-mode defaults.
     */
    fun impliedSpeedMps(
        transport: String?,
        travelDurationS: Double? = null,
        travelDistanceM: Double? = null,
        transportMode: String? = null,
    ): Double {
        // Both values must be present and positive, which also rules out dividing by a zero
        // duration. Example: 6000 m over 600 s gives 10 m/s.
        if (travelDurationS != null && travelDurationS > 0 &&
            travelDistanceM != null && travelDistanceM > 0
        ) {
            return travelDistanceM / travelDurationS
        }
        return transportSpeedMps(transport, transportMode)
    }

    fun transportSpeedMps(transport: String?, transportMode: String? = null): Double {
        // A recognised structured mode takes priority over the free-text transport string. Keyword
        // matching runs only when this is null.
        val mode = TransportMode.fromRaw(transportMode)
        if (mode != null) {
            return when (mode) {
                TransportMode.WALKING -> WALK_SPEED_MPS
                TransportMode.CYCLING -> CYCLE_SPEED_MPS
                TransportMode.PUBLIC_TRANSPORT -> TRANSIT_SPEED_MPS
                TransportMode.CAR, TransportMode.PLANE, TransportMode.SHIP -> DRIVE_SPEED_MPS
            }
        }
        // A null or unmatched transport falls to driving speed, which gives the larger radius.
        val t = transport?.lowercase().orEmpty()
        return when {
            WALK_KEYWORDS.any { t.contains(it) } -> WALK_SPEED_MPS
            else -> DRIVE_SPEED_MPS
        }
    }

    /** ~1.4 m/s walking pace. */
    const val WALK_SPEED_MPS = 1.4

    /** ~14 m/s (~50 km/h) driving pace. */
    const val DRIVE_SPEED_MPS = 14.0

    /** ~8 m/s (~29 km/h) transit. */
    const val TRANSIT_SPEED_MPS = 8.0

    /** ~4.5 m/s (~16 km/h) cycling. */
    const val CYCLE_SPEED_MPS = 4.5

    const val MIN_RADIUS_METERS = 50.0
    const val MAX_RADIUS_METERS = 5000.0

    private val WALK_KEYWORDS = listOf("walk", "foot", "hike", "stroll")
    private const val SECONDS_PER_MINUTE = 60.0

    const val DEFAULT_POI_LEAD_MINUTES = 30
    const val DEFAULT_STOP_LEAD_MINUTES = 15
}
