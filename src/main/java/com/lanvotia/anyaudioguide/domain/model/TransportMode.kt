package com.lanvotia.anyaudioguide.domain.model

/** User-facing modes (localized labels live in the UI layer). */
enum class TransportMode {
    CAR,
    WALKING,
    CYCLING,
    PUBLIC_TRANSPORT,
    PLANE,
    SHIP,
    ;

    /** Map travel mode string; modes without a map route yield "none". */
    fun toMapTravelMode(): String = when (this) {
        CAR -> "driving"
        WALKING -> "walking"
        CYCLING -> "bicycling"
        PUBLIC_TRANSPORT -> "transit"
        PLANE, SHIP -> "none"
    }

    /** English label ([com.lanvotia.anyaudioguide.ui.trip.transportModeLabel] replaces it in Compose). */
    @Deprecated(
        message = "Use transportModeLabel() in Compose UI instead",
        replaceWith = ReplaceWith("transportModeLabel(this)", "com.lanvotia.anyaudioguide.ui.trip.transportModeLabel"),
    )
    fun displayLabel(): String = when (this) {
        CAR -> "Car"
        WALKING -> "Walk"
        CYCLING -> "Bike"
        PUBLIC_TRANSPORT -> "Transit"
        PLANE -> "Plane"
        SHIP -> "Ship"
    }

    /**
     * Every map string from toMapTravelMode except "none" is also an alias here, so "driving",
     * "bicycling", "transit" and "walking" parse back to their mode.
     */
    companion object {
        /** Parses aliases and enum names case-insensitively; null when unknown. */
        fun fromRaw(raw: String?): TransportMode? = when (raw?.trim()?.uppercase()) {
            "WALK", "WALKING", "FOOT" -> WALKING
            "BIKE", "CYCLING", "BICYCLE", "BICYCLING" -> CYCLING
            "DRIVE", "DRIVING", "CAR", "AUTO" -> CAR
            "TRANSIT", "PUBLIC_TRANSPORT", "BUS", "TRAIN" -> PUBLIC_TRANSPORT
            "FLIGHT", "PLANE", "AIR", "AIRPLANE" -> PLANE
            "BOAT", "SHIP", "FERRY", "CRUISE" -> SHIP
            else -> TransportMode.entries.find { it.name == raw?.trim()?.uppercase() }
        }

        /**
         * Null, blank or unrecognized input yields the default rather than failing.
         */
        fun parseOrDefault(raw: String?, default: TransportMode = CAR): TransportMode =
            fromRaw(raw) ?: default
    }
}
