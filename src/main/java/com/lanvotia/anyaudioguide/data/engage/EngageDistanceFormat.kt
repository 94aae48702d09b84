/*
 * Formats a distance as whole meters below 1000 or as one-decimal kilometers (1500 gives 1.5 km),
 * or as rounded minutes when a positive, finite duration is known.
 */
package com.lanvotia.anyaudioguide.data.engage

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object EngageDistanceFormat {
    fun format(meters: Int): String {
        val safe = meters.coerceAtLeast(0)
        return if (safe >= 1000) {
            String.format(Locale.US, "%.1f km", safe / 1000.0)
        } else {
            "${safe} m"
        }
    }

    fun formatPreferMinutes(meters: Int, durationSeconds: Double?): String {
        if (durationSeconds != null && abs(durationSeconds) <= Double.MAX_VALUE && durationSeconds > 0.0) {
            // Clamped so that 20 seconds shows 1 min rather than 0.
            val mins = (durationSeconds / 60.0).roundToInt().coerceAtLeast(1)
            return if (mins == 1) "1 min" else "$mins min"
        }
        return format(meters)
    }
}
