package com.lanvotia.anyaudioguide.map

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.domain.model.StopStatus
import com.lanvotia.anyaudioguide.domain.model.stayKey

object TourMapItineraryProgress {
    /**
     * First PLANNED stop **after** the current consecutive stay group, so we never pick
     * a sibling PLANNED stop at the same location on a multi-audience stay.
     */
    fun nextStop(stops: List<PlaceEntity>): PlaceEntity? {
        val groups = consecutiveStayGroups(stops)
        if (groups.isEmpty()) return null
        val curGi = groups.indexOfFirst { g -> g.any { it.status == "CURRENT" } }
        // With no CURRENT stay, the search starts at the first group.
        val start = if (curGi < 0) 0 else curGi + 1
        for (gi in start until groups.size) {
            // Only an exact "PLANNED" matches. A null or empty status does not count here, unlike
            // in plannedOrEmpty.
            val firstPlanned = groups[gi].firstOrNull { it.status == "PLANNED" }
            if (firstPlanned != null) return firstPlanned
        }
        return null
    }

    fun kind(
        status: StopStatus,
        isNext: Boolean,
    ): StopProgressKind =
        when {
            status == StopStatus.CURRENT -> StopProgressKind.Current
            status == StopStatus.VISITED || status == StopStatus.SKIPPED -> StopProgressKind.Past
            isNext -> StopProgressKind.Next
            else -> StopProgressKind.Later
        }

    /** Per-stay checkbox is gold-filled only when that row is the current stay — not for NEXT/LATER stays at the same stop. */
    fun checkboxGoldFill(kind: StopProgressKind): Boolean = kind == StopProgressKind.Current

    /**
     * Advances one consecutive stay at the tour stop:
     * - Stays before the next playable stay → VISITED (SKIPPED audios unchanged)
     * - Next playable stay → CURRENT
     * - Later stays → PLANNED (SKIPPED audios unchanged)
     *
     * When there is **no following stay**, the non-SKIPPED audios of the current stay
     * are marked VISITED and no new stop name is returned.
     */
    fun statusesAfterAdvance(stops: List<PlaceEntity>): AdvanceStayResult? {
        val groups = consecutiveStayGroups(stops)
        if (groups.isEmpty()) return null
        val curGi = groups.indexOfFirst { g -> g.any { it.status == "CURRENT" } }
        val nextGi =
            if (curGi < 0) {
                // Fresh tour: first stay with a pending audio (fully-SKIPPED groups
                // are never auto-selected by the general path — see below).
                groups.indexOfFirst { group ->
                    !stayGroupAllSkipped(group) && group.any { plannedOrEmpty(it) }
                }
            } else {
                // Skip over fully-SKIPPED downstream groups, same as the fresh-tour
                // branch — a tour may not start on a fully-skipped stay, but we must
                // not land CURRENT on one in the middle of the walk either.
                ((curGi + 1) until groups.size).firstOrNull { !stayGroupAllSkipped(groups[it]) } ?: -1
            }
        if (nextGi < 0) {
            // With no CURRENT stay and no pending stay there is nothing to advance.
            if (curGi < 0) return null
            val updates =
                groups[curGi]
                    .filter { it.status != "SKIPPED" }
                    .map { it.id to "VISITED" }
            return AdvanceStayResult(updates, null)
        }

        val updates =
            groups.flatMapIndexed { gi, group ->
                group.mapNotNull { g ->
                    val st = StopStatus.fromName(g.status ?: "")
                    val newSt =
                        when {
                            // In the target stay, SKIPPED audios become CURRENT as well. In every
                            // other stay they remain SKIPPED.
                            st == StopStatus.SKIPPED && gi != nextGi -> StopStatus.SKIPPED
                            gi < nextGi -> StopStatus.VISITED
                            gi > nextGi -> StopStatus.PLANNED
                            else -> StopStatus.CURRENT
                        }
                    // Only changed rows are emitted, so the update list can be empty.
                    if (g.status == newSt.name) null else g.id to newSt.name
                }
            }
        // This is never null: nextGi never points at an all-SKIPPED group, so a non-SKIPPED audio
        // exists in it.
        val last = groups[nextGi].firstOrNull { it.status != "SKIPPED" }?.name
        return AdvanceStayResult(updates, last)
    }

    /**
     * Makes every consecutive stay share one mirrored status
     * (precedence: CURRENT > VISITED > SKIPPED > PLANNED). SKIPPED audios keep their
     * status unless the stay resolves to SKIPPED or CURRENT.
     */
    fun coalesceStayStatuses(stops: List<PlaceEntity>): List<Pair<Long, String>> =
        consecutiveStayGroups(stops).flatMap { group ->
            if (group.size < 2) {
                // A single-audio stay has nothing to mirror.
                emptyList<Pair<Long, String>>()
            } else {
                val s = coalesceStayStatus(group.map { it.status ?: "" })
                group.mapNotNull { g ->
                    val st = StopStatus.fromName(g.status ?: "")
                    // For example, [VISITED, SKIPPED, PLANNED] resolves to VISITED. The SKIPPED
                    // row is kept as it is, and only the PLANNED row gets an update.
                    if ((st == StopStatus.SKIPPED && s != "SKIPPED" && s != "CURRENT") || g.status == s) null else g.id to s
                }
            }
        }

    /**
     * Makes the stay containing [targetId] CURRENT, earlier stays VISITED and later stays
     * PLANNED; SKIPPED audios outside that stay stay SKIPPED.
     */
    fun statusesAfterSettingCurrent(
        stops: List<PlaceEntity>,
        targetId: Long,
    ): List<Pair<Long, String>> {
        val groups = consecutiveStayGroups(stops)
        val gi = groups.indexOfFirst { g -> g.any { it.id == targetId } }
        if (gi < 0) return emptyList()
        return groups.flatMapIndexed { i, group ->
            group.map { g ->
                val st = StopStatus.fromName(g.status ?: "")
                val newSt =
                    when {
                        st == StopStatus.SKIPPED && i != gi -> StopStatus.SKIPPED
                        i < gi -> StopStatus.VISITED
                        i > gi -> StopStatus.PLANNED
                        else -> StopStatus.CURRENT
                    }
                // Unlike statusesAfterAdvance, every row is returned, changed or not.
                g.id to newSt.name
            }
        }
    }

    /**
     * Splits a tour-ordered list into maximal runs of audios that share a stay.
     */
    internal fun consecutiveStayGroups(stops: List<PlaceEntity>): List<List<PlaceEntity>> {
        // Input order is ignored. Ties on sortOrder fall back to id so the grouping is
        // deterministic.
        val ordered = stops.sortedWith(compareBy<PlaceEntity> { it.sortOrder }.thenBy { it.id })
        val out = mutableListOf<MutableList<PlaceEntity>>()
        for (stop in ordered) {
            val key = stop.stayKey()
            // An audio whose stayKey is null always starts its own group, so keyless audios never
            // merge. A key is compared with the first audio of the previous group.
            if (out.isEmpty() || key == null || out.last().first().stayKey() != key) {
                out.add(mutableListOf(stop))
            } else {
                out.last().add(stop)
            }
        }
        return out
    }

    /**
     * An empty group is not treated as all-SKIPPED.
     */
    private fun stayGroupAllSkipped(group: List<PlaceEntity>): Boolean = group.isNotEmpty() && group.all { it.status == "SKIPPED" }

    private fun plannedOrEmpty(stop: PlaceEntity): Boolean {
        val st = stop.status ?: ""
        return st.isEmpty() || st == "PLANNED"
    }

    private fun coalesceStayStatus(statuses: List<String>): String {
        var hasCurrent = false
        var hasVisited = false
        var hasSkipped = false
        var hasPlanned = false
        for (raw in statuses) {
            // The status is trimmed and upper-cased here, while the other checks compare the raw
            // string exactly.
            when (raw.trim().uppercase()) {
                "CURRENT" -> hasCurrent = true
                "VISITED" -> hasVisited = true
                "SKIPPED" -> hasSkipped = true
                else -> hasPlanned = true
            }
        }
        return when {
            hasCurrent -> "CURRENT"
            hasVisited -> "VISITED"
            // Unrecognised or empty statuses count as PLANNED, so [SKIPPED, ""] resolves to
            // PLANNED.
            hasSkipped && !hasPlanned -> "SKIPPED"
            else -> "PLANNED"
        }
    }
}
