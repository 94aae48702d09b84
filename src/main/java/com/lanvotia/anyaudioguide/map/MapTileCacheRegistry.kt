/*
 * Keeps a JSON list of map tile cache records in a single file under the app's files directory,
 * with at most one entry per trip id when written through record. record inserts or replaces a
 * trip's entry and stamps it with the current time. loadAll reads the list back. clearAll deletes
 * the whole file, and clearForTrip drops one trip's entry. Each change loads the full list, edits
 * it in memory, then rewrites the file, all on the IO dispatcher.
 */
package com.lanvotia.anyaudioguide.map

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class MapTileCacheRegistry @Inject constructor(
    @ApplicationContext private val context: Context,
    private val json: Json,
) {
    private fun metaFile(): File =
        File(context.filesDir, "map_tile_cache/meta.json")

    suspend fun record(tripId: Long, tripTitle: String, stopCount: Int, tripUpdatedAtMs: Long) {
        withContext(Dispatchers.IO) {
            // Zero or negative ids return early without writing anything.
            if (tripId <= 0) return@withContext
            val now = System.currentTimeMillis()
            val updated = loadAll().toMutableList()
            val next = MapTileCacheRecord(
                tripId = tripId,
                tripTitle = tripTitle.trim(),
                stopCount = stopCount,
                cachedAtMs = now,
                tripUpdatedAtMs = tripUpdatedAtMs,
            )
            // An existing entry for the same trip is replaced in its old position; otherwise the
            // new one is appended, so ids [3, 7] recording 7 stay [3, 7].
            val idx = updated.indexOfFirst { it.tripId == tripId }
            if (idx >= 0) {
                updated[idx] = next
            } else {
                updated.add(next)
            }
            // The subdirectory is created before the first write, because writeText fails if it is
            // missing.
            metaFile().parentFile?.mkdirs()
            metaFile().writeText(
                json.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(MapTileCacheRecord.serializer()),
                    updated,
                ),
            )
        }
    }

    suspend fun loadAll(): List<MapTileCacheRecord> = withContext(Dispatchers.IO) {
        val f = metaFile()
        if (!f.isFile) return@withContext emptyList()
        // A malformed file decodes to an empty list, so the next record call rewrites the file
        // holding only its own entry.
        runCatching {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(MapTileCacheRecord.serializer()),
                f.readText(),
            )
        }.getOrDefault(emptyList())
    }

    suspend fun clearAll(): Int = withContext(Dispatchers.IO) {
        val f = metaFile()
        if (!f.isFile) return@withContext 0
        // The count comes from parsed records, so a malformed file reports 0 but is still deleted;
        // delete failures are ignored.
        val count = loadAll().size
        runCatching { f.delete() }
        count
    }

    suspend fun clearForTrip(tripId: Long): Boolean = withContext(Dispatchers.IO) {
        if (tripId <= 0) return@withContext false
        val current = loadAll().toMutableList()
        val removed = current.removeAll { it.tripId == tripId }
        if (!removed) return@withContext false
        val f = metaFile()
        // Removing the last entry deletes the file instead of writing an empty list, leaving
        // loadAll on its missing-file path.
        if (current.isEmpty()) {
            runCatching { f.delete() }
        } else {
            f.writeText(
                json.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(MapTileCacheRecord.serializer()),
                    current,
                ),
            )
        }
        true
    }
}
