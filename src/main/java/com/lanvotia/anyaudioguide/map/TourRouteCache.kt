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
 * Tour routes on disk, one JSON file per trip, day key and travel mode, so the map can draw a
 * route offline or while a fresh one loads.
 */
@Singleton
class TourRouteCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val json: Json,
) {
    /** One cached route file; [route] is null when the file no longer parses. */
    data class Entry(
        val tripId: Long,
        val day: String,
        val mode: String,
        val bytes: Long,
        val lastModifiedMs: Long,
        val ageMs: Long,
        val route: TourMapApi.TourRouteDto?,
    )

    private val dir: File get() = File(context.filesDir, "tour_routes")

    private fun file(tripId: Long, dayKey: String, mode: String): File =
        File(dir, "${tripId}_${safe(dayKey)}_${safe(mode)}.json")

    private fun safe(part: String): String = part.replace(Regex("[^A-Za-z0-9-]"), "-")

    /** The cached route when it was saved within [FRESH_MAX_AGE_MS]. */
    suspend fun loadIfFresh(tripId: Long, dayKey: String, mode: String): TourMapApi.TourRouteDto? =
        withContext(Dispatchers.IO) {
            val f = file(tripId, dayKey, mode)
            if (!f.isFile || System.currentTimeMillis() - f.lastModified() > FRESH_MAX_AGE_MS) null else read(f)
        }

    /** The cached route at any age. */
    suspend fun load(tripId: Long, dayKey: String, mode: String): TourMapApi.TourRouteDto? =
        withContext(Dispatchers.IO) { file(tripId, dayKey, mode).takeIf { it.isFile }?.let { read(it) } }

    suspend fun save(tripId: Long, dayKey: String, mode: String, route: TourMapApi.TourRouteDto) {
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            val target = file(tripId, dayKey, mode)
            val tmp = File(dir, target.name + ".tmp")
            tmp.writeText(json.encodeToString(TourMapApi.TourRouteDto.serializer(), route))
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        }
    }

    fun listEntries(): List<Entry> {
        val now = System.currentTimeMillis()
        return dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().mapNotNull { f ->
            val parts = f.name.removeSuffix(".json").split('_')
            val tripId = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            if (parts.size != 3) return@mapNotNull null
            Entry(tripId, parts[1], parts[2], f.length(), f.lastModified(), now - f.lastModified(), read(f))
        }
    }

    fun totalBytes(): Long = dir.listFiles().orEmpty().sumOf { it.length() }

    /** Deletes every cached route; returns how many files went. */
    fun clearAll(): Int = dir.listFiles().orEmpty().count { it.delete() }

    /** Deletes one trip's routes; returns the bytes freed. */
    fun clearForTrip(tripId: Long): Long =
        dir.listFiles { f -> f.name.startsWith("${tripId}_") }.orEmpty().sumOf { f ->
            val size = f.length()
            if (f.delete()) size else 0L
        }

    private fun read(f: File): TourMapApi.TourRouteDto? =
        runCatching { json.decodeFromString(TourMapApi.TourRouteDto.serializer(), f.readText()) }.getOrNull()

    companion object {
        /** A route saved within this window is used without asking the server. */
        const val FRESH_MAX_AGE_MS = 6 * 60 * 60 * 1000L
    }
}
