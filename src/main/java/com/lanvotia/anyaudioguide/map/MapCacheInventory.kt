/*
 * Builds a per-trip inventory of cached tour routes and map tile caches, labelling each with a
 * freshness state, and clears those caches. load reads the route cache, the tile registry and the
 * trip repository on the IO dispatcher, merges their trip ids, and returns a snapshot with
 * per-trip rows and byte totals. clearAll and clearTrip empty both caches together.
 */
package com.lanvotia.anyaudioguide.map

import com.lanvotia.anyaudioguide.data.repository.TripRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/** Builds the map-cache inventory per trip (cached tour routes + tile caches). */
@Singleton
class MapCacheInventory @Inject constructor(
    private val routeCache: TourRouteCache,
    private val tileRegistry: MapTileCacheRegistry,
    private val tripRepository: TripRepository,
) {

    suspend fun load(): MapCacheSnapshot = withContext(Dispatchers.IO) {
        val routeEntries = routeCache.listEntries()
        // Records are keyed by tripId, so if two records share an id, the later one wins.
        val tileRecords = tileRegistry.loadAll().associateBy { it.tripId }
        // Every trip with either a route entry or a tile record gets a row, ordered by ascending
        // trip id.
        val tripIds = (routeEntries.map { it.tripId } + tileRecords.keys)
            .distinct()
            .sorted()
        val nowMs = System.currentTimeMillis()
        val rows = tripIds.map { tripId ->
            val trip = tripRepository.getTrip(tripId)
            // A blank or missing trip title falls back to the title stored with the tile record,
            // and then to a generic label.
            val title = trip?.title?.trim()?.takeIf { it.isNotBlank() }
                ?: tileRecords[tripId]?.tripTitle?.takeIf { it.isNotBlank() }
                ?: "Tour #$tripId"
            val lines = routeEntries
                .filter { it.tripId == tripId }
                .map { entry ->
                    val route = entry.route
                    val freshness = when {
                        // A route entry no older than FRESH_MAX_AGE_MS is CURRENT whatever its
                        // expiry. An older entry stays CURRENT only if expiresAt parses to a time
                        // after now, so a missing or unparseable expiry gives STALE.
                        entry.ageMs <= TourRouteCache.FRESH_MAX_AGE_MS -> MapCacheFreshness.CURRENT
                        else -> {
                            val expMs = route?.expiresAt?.let { parseIsoMs(it) }
                            when {
                                expMs != null && expMs > nowMs -> MapCacheFreshness.CURRENT
                                else -> MapCacheFreshness.STALE
                            }
                        }
                    }
                    MapCacheRouteLine(
                        day = entry.day,
                        mode = entry.mode,
                        bytes = entry.bytes,
                        lastModifiedMs = entry.lastModifiedMs,
                        freshness = freshness,
                        computedAt = route?.computedAt,
                        expiresAt = route?.expiresAt,
                    )
                }
            val tile = tileRecords[tripId]
            val tileFreshness = tile?.let {
                when {
                    // A tile cache whose trip no longer loads is STALE. If the trip was updated
                    // after the cache recorded it, the result is PLAN_CHANGED.
                    trip == null -> MapCacheFreshness.STALE
                    trip.updatedAt > it.tripUpdatedAtMs -> MapCacheFreshness.PLAN_CHANGED
                    else -> MapCacheFreshness.CURRENT
                }
            }
            if (lines.isEmpty() && tile == null) return@map null
            MapCacheTripRow(
                tripId = tripId,
                tripTitle = title,
                routeLines = lines,
                routeBytes = lines.sumOf { it.bytes },
                tileRecord = tile,
                tileFreshness = tileFreshness,
            )
        }.filterNotNull()
        MapCacheSnapshot(
            trips = rows,
            totalRouteBytes = rows.sumOf { it.routeBytes },
            tileRecordCount = tileRecords.size,
        )
    }

    suspend fun clearAll(): Pair<Int, Long> = withContext(Dispatchers.IO) {
        // The size is read before clearing, because clearing removes the files it measures; the
        // result pairs the file count with that size.
        val bytes = routeCache.totalBytes()
        val files = routeCache.clearAll()
        tileRegistry.clearAll()
        files to bytes
    }

    suspend fun clearTrip(tripId: Long): Long = withContext(Dispatchers.IO) {
        val bytes = routeCache.clearForTrip(tripId)
        tileRegistry.clearForTrip(tripId)
        bytes
    }

    /**
     * An unparseable timestamp yields null instead of throwing.
     */
    private fun parseIsoMs(iso: String): Long? = runCatching {
        Instant.parse(iso.trim()).toEpochMilli()
    }.getOrNull()
}
