/*
 * Returns, for each incoming stop, the stored row it reuses, or null; all three passes skip rows
 * already claimed, so no row is assigned twice.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

/**
 * Matches incoming guide stops to existing local rows by server id, then name, then position.
 */
object StopSyncMatcher {

    fun matchPrevious(existing: List<PlaceEntity>, stops: List<DraftStop>): List<PlaceEntity?> {
        val result = MutableList<PlaceEntity?>(stops.size) { null }
        val used = mutableSetOf<Long>()

        stops.forEachIndexed { index, stop ->
            val serverId = stop.serverPlaceId ?: return@forEachIndexed
            // Takes the first unclaimed row with the same server id; stops without a server id
            // wait for the later passes.
            val match = existing.firstOrNull { it.serverPlaceId == serverId && it.id !in used }
            if (match != null) {
                result[index] = match
                used += match.id
            }
        }

        stops.forEachIndexed { index, stop ->
            if (result[index] != null) return@forEachIndexed
            val name = stop.name.trim()
            if (name.isEmpty()) return@forEachIndexed
            // Names are compared trimmed and case-insensitively, so " Museum " matches "museum".
            val match = existing.firstOrNull { it.id !in used && it.name.trim().equals(name, ignoreCase = true) }
            if (match != null) {
                result[index] = match
                used += match.id
            }
        }

        val unmatchedNewIndices = stops.indices.filter { result[it] == null }
        val unmatchedExisting = existing.filter { it.id !in used }
        // Rows are paired by position only when the leftover counts are equal: 2 unmatched stops
        // with 2 spare rows pair in list order, while 2 stops and 3 rows stay null.
        if (unmatchedNewIndices.isNotEmpty() && unmatchedNewIndices.size == unmatchedExisting.size) {
            unmatchedNewIndices.zip(unmatchedExisting).forEach { (idx, place) ->
                result[idx] = place
            }
        }

        return result
    }
}
