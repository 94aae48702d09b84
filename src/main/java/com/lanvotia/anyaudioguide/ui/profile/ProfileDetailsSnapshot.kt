package com.lanvotia.anyaudioguide.ui.profile

/**
 * Snapshot of the fields the dirty-tracking compares against.
 *
 * Avatar is NOT part of dirty-tracking.
 */
data class ProfileDetailsSnapshot(
    val displayName: String,
    val about: String,
    val homePlaceId: String?,
    val homeLabel: String,
    val homeLat: Double?,
    val homeLon: Double?,
    val interests: List<String>,
) {
    /**
     * Field-by-field equality. Interests compare in order, so a reordered list counts as a change.
     * Avatar and email are ignored.
     */
    fun differsFrom(s: ProfileDetailsState): Boolean =
        displayName != s.displayName ||
            about != s.about ||
            homePlaceId != s.homePlaceId ||
            homeLabel != s.homeLabel ||
            homeLat != s.homeLat ||
            homeLon != s.homeLon ||
            interests != s.interests
}
