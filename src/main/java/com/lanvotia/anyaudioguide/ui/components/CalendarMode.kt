package com.lanvotia.anyaudioguide.ui.components

/**
 * Private, so it is visible only inside this file.
 */
private enum class CalendarMode { DAYS, MONTHS, YEARS }
