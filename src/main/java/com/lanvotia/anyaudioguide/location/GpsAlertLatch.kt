package com.lanvotia.anyaudioguide.location

/**
 * Per-POI GPS alert latch with hysteresis.
 *
 * Pure logic — no Android deps.
 *
 * Semantics:
 * - Fire when distance <= trigger AND POI has no fired flag yet.
 * - Suppress while still inside the trigger radius if fired.
 * - While fired: suppress distance samples <= radius*[radiusMultiplier]
 *   and reset the pending outside timer.
 *   Only after continuous true-outside >= [outsideHoldMs] do we clear fired
 *   (and the pending outside timer). Drift back within the buffer band
 *   restarts the hold.
 */
class GpsAlertLatch(
    private val outsideHoldMs: Long = DEFAULT_OUTSIDE_HOLD_MS,
    private val radiusMultiplier: Double = DEFAULT_RADIUS_MULTIPLIER,
) {
    enum class Decision { Fire, Suppress, None }

    private val fired = mutableSetOf<String>()
    private val outsideSinceMs = mutableMapOf<String, Long>()

    fun onFix(key: String, distanceM: Double, radiusM: Double, nowMs: Long): Decision {
        // Every POI with no id and no coordinates shares KEY_UNKNOWN. Latching it would let one
        // alert silence all the others.
        if (key.isBlank() || key == KEY_UNKNOWN) return Decision.None
        // A distance exactly equal to the radius counts as inside.
        val inside = distanceM <= radiusM
        if (inside) {
            outsideSinceMs.remove(key)
            if (key in fired) return Decision.Suppress
            fired.add(key)
            return Decision.Fire
        }
        // Outside trigger radius.
        if (key !in fired) {
            outsideSinceMs.remove(key)
            return Decision.None
        }
        // Example: a 200 m radius with multiplier 1.5 gives a 300 m clear radius. Fixes from
        // 200–300 m only suppress.
        val clearRadius = radiusMultiplier * radiusM
        if (distanceM <= clearRadius) {
            // Buffer band / drift back inside: protect fired (reset pending hold too).
            outsideSinceMs.remove(key)
            return Decision.Suppress
        }
        // The hold starts at the first fix beyond the band. With the defaults, the key clears only
        // after 20 s of samples beyond it.
        val since = outsideSinceMs.getOrPut(key) { nowMs }
        if (nowMs - since >= outsideHoldMs) {
            fired.remove(key)
            outsideSinceMs.remove(key)
            // This returns None, not Fire. Re-firing needs a later fix inside the radius.
            return Decision.None
        }
        return Decision.Suppress
    }

    /** Clear all latch state. */
    fun clear() {
        fired.clear()
        outsideSinceMs.clear()
    }

    companion object {
        const val DEFAULT_OUTSIDE_HOLD_MS = 20_000L
        const val DEFAULT_RADIUS_MULTIPLIER = 1.5
        const val KEY_UNKNOWN = "unknown"

        /** Stable POI identity key. Blank maps id falls through to geo. */
        fun key(addressId: Long?, mapsPlaceId: String?, lat: Double?, lng: Double?): String =
            when {
                // Non-positive address ids are skipped so the place id or coordinates can identify
                // the POI.
                addressId != null && addressId > 0 -> "addr:$addressId"
                !mapsPlaceId.isNullOrBlank() -> "maps:${mapsPlaceId.trim()}"
                // Rounding to four decimals (about 11 m of latitude) gives nearby coordinates the
                // same key.
                lat != null && lng != null -> "geo:%.4f,%.4f".format(lat, lng)
                else -> KEY_UNKNOWN
            }
    }
}
