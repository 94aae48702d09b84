package com.lanvotia.anyaudioguide.ui.trip

/** Which schedule field of an entry is being edited. */
private enum class EntryScheduleField { ARRIVE, LEAVE }
