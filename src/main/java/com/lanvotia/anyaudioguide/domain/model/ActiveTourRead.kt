package com.lanvotia.anyaudioguide.domain.model

/**
 * What the command center does with one read of active-tour memory.
 */
sealed class ActiveTourRead {
    /** Matching row: show it and, when the stored choice differs from the row, write [writeChoice]. */
    data class Open(val row: ActiveTourRow, val writeChoice: StoredTourChoice?) : ActiveTourRead()

    /** The stored choice no longer names a matching row; clear it. */
    data object DropStale : ActiveTourRead()

    /** No active tour. */
    data object None : ActiveTourRead()

    /** The memory was never written; migrate to the newest row. */
    data object MigrateNewest : ActiveTourRead()
}
