package com.lanvotia.anyaudioguide.domain.model

/**
 * The decision half of active-tour memory: what to do with one read of the remembered choice,
 * and whether a result may move what the command center shows.
 */
object ActiveTourSelection {

    /** The decision, pure on (memory, row-for-the-remembered-id). No app types. */
    fun read(memory: ActiveTourMemory, rowForStoredId: ActiveTourRow?): ActiveTourRead = when {
        // Cleared wins even over a leftover choice, so nothing reopens after clearing.
        memory.cleared -> ActiveTourRead.None
        memory.choice != null -> {
            val choice = memory.choice
            val row = rowForStoredId
            // A missing row, or one whose server id or createdAt differs, drops the choice rather
            // than opening some other tour.
            if (row == null || !ActiveTourPolicy.storedChoiceMatches(
                    choice.serverId, row.serverTripId, choice.createdAt, row.createdAt
                )
            ) {
                ActiveTourRead.DropStale
            } else {
                val createdAt = choice.createdAt
                // Rewrites whenever the stored createdAt is null or either id field differs. For
                // example, a stored choice with no server id and no createdAt that matches a row
                // with server id 42 and createdAt 1000 is rewritten with those values.
                val write = if (choice.serverId == row.serverTripId &&
                    createdAt != null && createdAt == row.createdAt
                ) null else StoredTourChoice(row.id, row.serverTripId, row.createdAt)
                ActiveTourRead.Open(row, write)
            }
        }
        // Once this memory has been written at least once, an absent choice stays cleared.
        memory.known -> ActiveTourRead.None
        else -> ActiveTourRead.MigrateNewest
    }

    /** Retarget only when the open trip is the one moving, to a different id that exists. */
    fun shouldRetarget(openLocalId: Long?, fromId: Long, toId: Long, keepExists: Boolean): Boolean =
        fromId != toId && keepExists && openLocalId == fromId

    /** An open is stale only when both ids are known and they differ. */
    fun isStaleDuringOpen(openingId: Long?, tripId: Long?): Boolean =
        openingId != null && tripId != null && tripId != openingId

    /** Prefers the opening row over the displayed row. */
    fun resumeTripId(openingId: Long?, shownId: Long?): Long? = openingId ?: shownId
}
