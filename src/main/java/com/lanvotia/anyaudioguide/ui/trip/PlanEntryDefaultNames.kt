package com.lanvotia.anyaudioguide.ui.trip

/** Default labels for new plan entries. */
object PlanEntryDefaultNames {
    /**
     * Plain literals, not string resources, so these are never localized.
     */
    const val NEW_SECTION = "New section"
    const val NEW_STOP = "New stop"
    const val NEW_POI = "New point of interest"
    const val NEW_LODGING = "New lodging"
}
