/*
 * Holds maximum lengths, which validateForSave measures in code points. Several limits alias
 * NOTES_1K or NOTES_2K, so changing one of those changes every limit that aliases it.
 */
package com.lanvotia.anyaudioguide.domain.model

internal object TourFieldLimits {
    const val TITLE = 255
    const val NOTES_1K = 1024
    const val NOTES_2K = 2048
    const val INTERESTS = NOTES_1K
    const val TRIP_NOTES = NOTES_2K
    const val PLACE_NAME = 512
    const val PLACE_NOTE = NOTES_2K
    const val PLACE_ADDRESS = NOTES_1K
    const val PLACE_DATETIME_NOTE = NOTES_1K
    const val LEG_STOP_NAME = PLACE_NAME
    const val LEG_NOTES = NOTES_1K
    const val ROLLING_SUMMARY = 4096
    const val MAX_HOURS_ON_ROAD = 255
    const val SHORT_DESCRIPTION = 160
}
