package com.lanvotia.anyaudioguide.domain.model

/** Field values of the edit-entry sheet. */
data class EntrySheetSnapshot(
    val name: String,
    val type: PlanEntryType,
    val arriveDate: String,
    val leaveDate: String,
    val arriveTime: String,
    val leaveTime: String,
    val address: String,
    val note: String,
    val datetimeNote: String,
    val isCurrent: Boolean,
    val priority: Int,
    val dwellMinutes: Int?,
)
