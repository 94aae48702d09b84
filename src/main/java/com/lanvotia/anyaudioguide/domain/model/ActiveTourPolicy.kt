package com.lanvotia.anyaudioguide.domain.model

/**
 * Policy rules for which tour is "active".
 */
object ActiveTourPolicy {
    /**
     * Seeds from the server only when the memory was not cleared, no valid (>0) id is stored,
     * and the server id is present and positive.
     */
    fun shouldSeedFromServer(storedId: Long?, cleared: Boolean, serverId: Long?): Boolean {
        // Clearing is checked first, so a deliberately emptied memory is never refilled from the
        // server, even without a stored id.
        if (cleared) return false
        // A stored id of zero or below counts as absent, so it does not block seeding.
        if (storedId != null && storedId > 0) return false
        return serverId != null && serverId > 0
    }

    /**
     * Why seeding was skipped. Null when it would seed. Keyed the same way as
     * [shouldSeedFromServer] so the reason and the decision cannot disagree.
     */
    fun skipReason(storedId: Long?, cleared: Boolean, serverId: Long?): String? {
        if (shouldSeedFromServer(storedId, cleared, serverId)) return null
        return when {
            cleared -> "cleared"
            // Branch order mirrors shouldSeedFromServer, so when both apply, "cleared" is reported
            // over "stored".
            storedId != null && storedId > 0 -> "stored"
            else -> "no_server_id"
        }
    }

    /**
     * Does a stored choice still refer to the row it named? Server ids are preferred when present;
     * otherwise createdAt is compared. Without either, the row wins.
     */
    fun storedChoiceMatches(
        storedServerId: Long?,
        rowServerId: Long?,
        storedCreatedAt: Long?,
        rowCreatedAt: Long,
    ): Boolean = when {
        // A positive stored server id must equal the row's exactly. A row with a null server id
        // then never matches.
        storedServerId != null && storedServerId > 0 -> rowServerId == storedServerId
        storedCreatedAt != null && storedCreatedAt > 0 -> rowCreatedAt == storedCreatedAt
        else -> true
    }
}
