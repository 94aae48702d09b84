/*
 * Turns a backend status code into a ServerTripCheck, then splits linked local copies into ones to
 * delete and ones to keep. Finally it reports whether the trip stays suspect. The check from
 * fromStatus feeds planRemoval, and the plan from planRemoval feeds result.
 */
package com.lanvotia.anyaudioguide.domain.model

/** Pure decision logic for server-delete reconciliation. */
object ServerTripPresencePolicy {
    /**
     * Only 200, 404 and 403 give a definite answer; null or any other code, such as 500, gives
     * Unknown.
     */
    fun fromStatus(status: Int?): ServerTripCheck = when (status) {
        200 -> ServerTripCheck.Exists
        404 -> ServerTripCheck.Gone
        403 -> ServerTripCheck.NoAccess
        else -> ServerTripCheck.Unknown
    }

    fun mayRemoveLocal(
        check: ServerTripCheck,
        unsyncedTurns: Int,
        unsyncedPlaces: Int,
    ): Boolean {
        // Only a confirmed Gone allows deletion; Unknown, NoAccess and Exists never do.
        if (check != ServerTripCheck.Gone) return false
        // A copy with any unsynced turns or places is kept; for example, Gone with 1 unsynced turn
        // returns false.
        return unsyncedTurns == 0 && unsyncedPlaces == 0
    }

    fun planRemoval(
        check: ServerTripCheck,
        copies: List<LinkedLocalCopy>,
        exceptLocalId: Long? = null,
    ): LocalCopyRemoval {
        // The excepted copy ends up in neither list, so it is neither removed nor counted as kept.
        val candidates = copies.filter { exceptLocalId == null || it.localId != exceptLocalId }
        val (remove, keep) = candidates.partition {
            mayRemoveLocal(check, it.unsyncedTurns, it.unsyncedPlaces)
        }
        return LocalCopyRemoval(
            remove.map { it.localId },
            keep,
        )
    }

    /** Summarizes a removal plan for [check]. */
    fun result(
        check: ServerTripCheck,
        plan: LocalCopyRemoval,
    ): ServerTripPresenceResult = ServerTripPresenceResult(
        keepSuspect = keepSuspect(check, removed = check == ServerTripCheck.Gone && plan.keep.isEmpty()),
        removed = plan.remove.size,
    )

    /** After applying a check: still suspect if unknown or kept copies pending retry. */
    fun keepSuspect(check: ServerTripCheck, removed: Boolean): Boolean = when (check) {
        ServerTripCheck.Exists, ServerTripCheck.NoAccess -> false
        ServerTripCheck.Unknown -> true
        ServerTripCheck.Gone -> !removed
    }
}
