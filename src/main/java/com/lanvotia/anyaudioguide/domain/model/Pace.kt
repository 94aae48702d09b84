/*
 * Defines three trip paces and turns free-form text into one of them, falling back to a default
 * for missing or unrecognised input.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class Pace {
    LEISURELY,
    STEADY,
    PACKED;

    /** Call from Compose UI with [com.lanvotia.anyaudioguide.ui.trip.paceLabel]. */
    @Deprecated(
        message = "Use paceLabel() in Compose UI instead",
        replaceWith = ReplaceWith("paceLabel(this)", "com.lanvotia.anyaudioguide.ui.trip.paceLabel")
    )
    fun displayLabel(): String = when (this) {
        LEISURELY -> "Leisurely"
        STEADY -> "Steady"
        PACKED -> "Packed"
    }

    companion object {
        /**
         * Maps pace names plus common synonyms; unknown or missing values fall back to [default].
         */
        fun parseOrDefault(raw: String?, default: Pace = STEADY): Pace {
            // A null raw returns default at once; otherwise trimming, upper-casing and turning
            // spaces into underscores lets " relaxed " become "RELAXED" and map to LEISURELY.
            val key = raw?.trim()?.uppercase()?.replace(' ', '_') ?: return default
            return when (key) {
                "LEISURELY", "LEISURE", "RELAXED", "SLOW" -> LEISURELY
                "STEADY", "MODERATE", "NORMAL", "MEDIUM" -> STEADY
                "PACKED", "FAST", "BUSY", "INTENSE" -> PACKED
                else -> Pace.entries.find { it.name == key } ?: default
            }
        }
    }
}
