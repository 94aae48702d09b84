/*
 * Names eight free-text fields; most of them share a TourFieldId entry's name.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class TourFieldLabel {
    Title,
    Interests,
    DatesNotes,
    TransportNotes,
    PaceNote,
    Notes,
    PlaceNote,
    DateTimeNote,
}
