package com.lanvotia.anyaudioguide.map

import android.content.Context
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Tour routes as the server computed them, one JSON file per trip, day key and travel mode
 * (`<tripId>_<dayKey>_<mode>.json`), so the map can show a route offline.
 */
@Singleton
class TourRouteCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val json: Json,
) {
    data class Entry(
        val tripId: Long,
        val day: String,
        val mode: String,
        val bytes: Long,
        val lastModifiedMs: Long,
        val ageMs: Long,
        val route: TourMapApi.TourRouteDto?,
    )

    private fun dir(): File = File(context.filesDir, "tour_routes")

    private fun file(tripId: Long, dayKey: String, mode: String): File =
        File(dir(), "${tripId}_${dayKey}_${mode}.json")

    private fun read(f: File): TourMapApi.TourRouteDto? =
        runCatching { json.decodeFromString(TourMapApi.TourRouteDto.serializer(), f.readText()) }.getOrNull()

    /** The cached route, however old; null when none or unreadable. */
    suspend fun load(tripId: Long, dayKey: String, mode: String): TourMapApi.TourRouteDto? =
        withContext(Dispatchers.IO) {
            val f = file(tripId, dayKey, mode)
            if (f.isFile) read(f) else null
        }

    /** The cached route only while it is younger than [FRESH_MAX_AGE_MS]. */
    suspend fun loadIfFresh(tripId: Long, dayKey: String, mode: String): TourMapApi.TourRouteDto? =
        withContext(Dispatchers.IO) {
            val f = file(tripId, dayKey, mode)
            if (f.isFile && System.currentTimeMillis() - f.lastModified() <= FRESH_MAX_AGE_MS) read(f) else null
        }

    suspend fun save(tripId: Long, dayKey: String, mode: String, route: TourMapApi.TourRouteDto) {
        withContext(Dispatchers.IO) {
            dir().mkdirs()
            file(tripId, dayKey, mode).writeText(json.encodeToString(TourMapApi.TourRouteDto.serializer(), route))
        }
    }

    suspend fun listEntries(): List<Entry> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        files().mapNotNull { f ->
            val parts = f.nameWithoutExtension.split('_', limit = 3)
            val tripId = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            if (parts.size < 3) return@mapNotNull null
            Entry(tripId, parts[1], parts[2], f.length(), f.lastModified(), now - f.lastModified(), read(f))
        }
    }

    suspend fun totalBytes(): Long = withContext(Dispatchers.IO) { files().sumOf { it.length() } }

    /** Deletes every cached route; returns how many files went. */
    suspend fun clearAll(): Int = withContext(Dispatchers.IO) { files().count { it.delete() } }

    /** Deletes one trip's routes; returns the bytes freed. */
    suspend fun clearForTrip(tripId: Long): Long = withContext(Dispatchers.IO) {
        files().filter { it.name.startsWith("${tripId}_") }.sumOf { f ->
            val len = f.length()
            if (f.delete()) len else 0L
        }
    }

    private fun files(): List<File> =
        dir().listFiles { f -> f.isFile && f.name.endsWith(".json") }?.toList().orEmpty()

    companion object {
        const val FRESH_MAX_AGE_MS = 6L * 60 * 60 * 1000
    }
}
