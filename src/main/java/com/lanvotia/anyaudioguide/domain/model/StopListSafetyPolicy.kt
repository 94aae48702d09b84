/*
 * Checks each change against stored stops indexed by positive server id; the private type test
 * decides which changes still count as stops.
 */
package com.lanvotia.anyaudioguide.domain.model

/**
 * Flags PATCH changes that would remove existing stops or turn them into a non-stop type,
 * and collects the names of the affected stops.
 */
object StopListSafetyPolicy {

    fun assessPatch(existingStops: List<StopRef>, changes: List<GuidePlaceChange>): StopListSafety {
        if (existingStops.isEmpty() || changes.isEmpty()) {
            return StopListSafety()
        }

        // Only positive server ids are indexed, so a stop without one is never flagged; if two
        // stops share an id, the later one wins.
        val existingByServerId = existingStops
            .mapNotNull { stop -> stop.serverPlaceId?.takeIf { it > 0L }?.let { it to stop } }
            .toMap()

        val protectedNames = mutableListOf<String>()
        var suspiciousCount = 0

        for (change in changes) {
            val id = change.id ?: continue
            if (id <= 0L) continue
            val existing = existingByServerId[id] ?: continue
            // A change is flagged even when remove is false if its type is anything but blank or
            // STOP, for example "POI".
            val intendsRemove = change.remove || !isStopType(change.type)
            if (!intendsRemove) continue
            suspiciousCount++
            val name = existing.name.trim().ifEmpty { change.name.trim() }
            if (name.isNotEmpty()) protectedNames.add(name)
        }

        // droppedCount counts every flagged change, including those with blank or repeated names,
        // so it can exceed the size of removedNames.
        return StopListSafety(
            removedNames = protectedNames.distinct(),
            droppedCount = suspiciousCount
        )
    }

    private fun isStopType(type: String): Boolean {
        val normalized = type.trim()
        return normalized.isEmpty() || normalized.equals("STOP", ignoreCase = true)
    }
}
