package com.lanvotia.anyaudioguide.ui.components

/**
 * Internal, so the date-time sheet's helpers can use it.
 */
internal enum class CalendarMode { DAYS, MONTHS, YEARS }
