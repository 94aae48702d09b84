package com.lanvotia.anyaudioguide.data.local.entity

/**
 * A locally stored trip or tour; [tourScope] tells which kind it is.
 *
 * Graphic lifecycle:
 *  - [graphicCheckedAt] = last validity check epoch-ms.
 *  - [graphicReviewedAt] = timestamp of the last "still valid?" review.
 *  - [graphicFailCount] / [graphicFailedAt] = failures + timestamp.
 *  - [createPhase] = crash-recovery marker.
 *
 * Membership fields:
 *  - [membershipRole] = user's role in this trip ("owner" default).
 *  - [isShared] = true when this trip is shared.
 */
data class TripEntity(
    val id: Long = 0,
    val title: String,
    /** One-sentence destination blurb. */
    val shortDescription: String = "",
    val startDate: String? = null,
    val endDate: String? = null,
    val interests: String,
    val pace: String,
    val rollingSummary: String,
    /** TourScope wire value, "TRIP" by default. */
    val tourScope: String = "TRIP",
    val notes: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val datesNotes: String = "",
    val transportNotes: String = "",
    /** TransportPlanKind wire value, "SINGLE" by default. */
    val transportPlanKind: String = "SINGLE",
    /** TransportMode wire value, "CAR" by default. */
    val transportMode: String = "CAR",
    val maxHoursOnRoad: String = "",
    val paceNote: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    /** Server's `updatedAt` (ms) as of the last reconcile for this row. */
    val serverUpdatedAt: Long = 0,
    /** Client-generated UUID for the server create. */
    val clientUuid: String = "",
    /** Server trip id; null = not on the server. */
    val serverTripId: Long? = null,

    // --- Trip graphic ---
    /** Null = no trip graphic linked. */
    val graphicId: Long? = null,
    val graphicPublicId: String? = null,
    val graphicName: String? = null,
    val graphicDescription: String? = null,

    // --- Graphic validity lifecycle ---
    /** Last epoch-ms when graphic validity was checked. */
    val graphicCheckedAt: Long = 0,
    /** Last epoch-ms when graphic was reviewed. */
    val graphicReviewedAt: Long = 0,
    /** Validity-check failures. */
    val graphicFailCount: Int = 0,
    /** Epoch-ms of the last validity check failure. */
    val graphicFailedAt: Long = 0,

    val isUnansweredDraft: Boolean = false,

    val interviewIncomplete: Boolean = false,

    // --- Generation-crash recovery ---
    val createPhase: Int = 0,

    // --- Membership fields ---
    /** The local user's role in this trip, "owner" by default. */
    val membershipRole: String = "owner",
    val isShared: Boolean = false,

    /** Whether the tour start intro has been played. */
    val tourStartIntroPlayed: Boolean = false,

    /** The server's trip revision as of the last reconcile. 0 = never synced. */
    val serverRevision: Int = 0,

    // --- Playback preferences (per-trip) ---
    val showStopAdvanceBar: Boolean = true,

    /** Epoch-ms timestamp of the last time the user opened this trip. 0 = never opened. */
    val lastOpenedAt: Long = 0,
)
