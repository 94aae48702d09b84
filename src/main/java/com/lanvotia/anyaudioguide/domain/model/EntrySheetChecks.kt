package com.lanvotia.anyaudioguide.domain.model

/**
 * Pure validation outcome for the edit-entry sheet — which checks failed. `blocksSave` is true
 * when any check other than `datesChanged` fails.
 */
data class EntrySheetChecks(
    val datesChanged: Boolean,
    val nameMissing: Boolean,
    val nameTooLong: Boolean,
    val arriveMissing: Boolean,
    val visitOrder: VisitOrderProblem?,
    val noteTooLong: Boolean,
    val datetimeNoteTooLong: Boolean,
    val addressTooLong: Boolean,
) {
    /**
     * datesChanged is left out, so changed dates alone never block a save; any other failed check
     * does.
     */
    val blocksSave: Boolean
        get() = nameMissing || nameTooLong || arriveMissing || visitOrder != null || noteTooLong || datetimeNoteTooLong ||
            addressTooLong
}
