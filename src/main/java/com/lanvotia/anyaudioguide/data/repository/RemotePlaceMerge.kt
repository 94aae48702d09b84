package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

/**
 * Merges remote POIs with local Room rows.
 * Remote rows are first collapsed to one row per name, preferring a located
 * POI (has address); matching local rows keep their local id.
 */
fun mergeRemotePois(local: List<PlaceEntity>, remote: List<PlaceEntity>): List<PlaceEntity> {
    val candidates = collapsePoisPreferLocated(remote)
    val remaining = local.toMutableList()
    val merged = candidates.map { r ->
        val idx = remaining.indexOfFirst { l ->
            (r.serverPlaceId != null && l.serverPlaceId == r.serverPlaceId) ||
                l.name.trim().equals(r.name.trim(), ignoreCase = true)
        }
        if (idx >= 0) {
            // Removing the match means each local row can absorb at most one remote candidate.
            val l = remaining.removeAt(idx)
            // Remote fields win, but the local id is kept and a missing remote address falls back
            // to the local one.
            val next = r.copy(id = l.id, addressId = r.addressId ?: l.addressId)
            next
        } else {
            r
        }
    }
    val mergedNames = merged.mapTo(mutableSetOf()) { it.name.trim().lowercase() }
    // Unmatched local rows are dropped when their trimmed, case-folded name equals a merged name,
    // so no name appears twice.
    val localRemainder = remaining.filter { it.name.trim().lowercase() !in mergedNames }
    return merged + localRemainder
}

/** One row per trimmed lowercase name. When the same place is listed twice,
 * prefer the row with an address and a server id. */
fun collapsePoisPreferLocated(rows: List<PlaceEntity>): List<PlaceEntity> {
    val best = linkedMapOf<String, PlaceEntity>()
    for (row in rows) {
        val key = row.name.trim().lowercase()
        // Rows with blank names are discarded.
        if (key.isEmpty()) continue
        val existing = best[key]
        if (existing == null) {
            best[key] = row
            continue
        }
        // On a tie the later row wins. Scores: address only 4, server id only 1, both 5.
        if (poiLocatedScore(row) >= poiLocatedScore(existing)) {
            best[key] = row.copy(
                id = existing.id.takeIf { it > 0L } ?: row.id,
                serverPlaceId = row.serverPlaceId ?: existing.serverPlaceId,
                addressId = row.addressId ?: existing.addressId,
            )
        }
    }
    return best.values.toList()
}

// Prefer located + identified POIs: an address weighs more than a server id.
private fun poiLocatedScore(row: PlaceEntity): Int {
    var score = 0
    if ((row.addressId ?: 0L) > 0L) score += 4
    if ((row.serverPlaceId ?: 0L) > 0L) score++
    return score
}
