/*
 * Identifies each field an error can point at: trip fields first, then fields prefixed Place, then
 * fields prefixed Leg.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class TourFieldId {
    Title,
    Interests,
    DatesNotes,
    TransportNotes,
    PaceNote,
    Notes,
    TransportMode,
    PlaceName,
    PlaceArriveDate,
    PlaceNote,
    PlaceAddress,
    PlaceDatetimeNote,
    PlaceArriveTime,
    PlaceLeaveTime,
    TripStartTime,
    TripEndTime,
    LegNotes,
    LegFromStop,
    LegToStop,
    LegMode,
    LegFromTime,
    LegToTime,
}
