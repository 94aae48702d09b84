/*
 * Holds one deletion awaiting review: an entry by local id, a leg by index, or the whole tour.
 */
package com.lanvotia.anyaudioguide.ui.trip

sealed class PendingReviewDelete {
    data class Entry(
        val localId: String,
        val name: String,
        val kind: EntryDeleteKind,
    ) : PendingReviewDelete()

    data class Leg(val index: Int, val legLabel: String) : PendingReviewDelete()

    data object Tour : PendingReviewDelete()
}
