package com.lanvotia.anyaudioguide.domain.model

/** Stops dropped from a stop list; confirmation is needed when any were dropped. */
data class StopListSafety(
    val removedNames: List<String> = emptyList(),
    val droppedCount: Int = removedNames.size,
) {
    /**
     * Uses droppedCount, so drops without names still require confirmation.
     */
    val needsConfirm: Boolean get() = droppedCount > 0
}
