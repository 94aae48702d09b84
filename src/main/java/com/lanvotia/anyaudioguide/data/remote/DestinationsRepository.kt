/*
 * Keeps the signed-in user's nearby browse destinations, fetched from v1/destinations/browse and
 * mirrored to a JSON file in app storage so a restart can show the last list. refreshIfNeeded and
 * refresh both call ensureDiskLoaded first, which restores that snapshot and any remaining success
 * cooldown once. refreshIfNeeded then uses the cooldown, an empty list and the distance moved to
 * decide whether to call refresh. refresh publishes the list, error text and busy flag as
 * StateFlows, sets an elapsed-time cooldown with backoff after failures or empty answers, and
 * saves good results. After a list is shown, a background poll re-fetches a few times while rows
 * lack a usable graphic, and markGraphicUnusable feeds that check.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import android.os.SystemClock
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationsResponse
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseLocalCache
import com.lanvotia.anyaudioguide.data.remote.dto.ClearBrowseResponse
import com.lanvotia.anyaudioguide.data.remote.dto.DestinationClickRequest
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Extracts the graphic UUID from a `…/v1/graphics/{uuid}` path or URL (or its last segment), else null. */
fun graphicPublicIdFromUrl(pathOrUrl: String?): String? {
    // Null, empty and blank input return null before any parsing.
    if (pathOrUrl.isNullOrBlank()) return null
    val marker = "/v1/graphics/"
    val idx = pathOrUrl.indexOf(marker)
    val raw = if (idx >= 0) pathOrUrl.substring(idx + marker.length) else pathOrUrl.substringAfterLast('/')
    val cleaned = raw.substringBefore('?').substringBefore('#').trim()
    // Accepts any 36-character string with exactly four hyphens, the shape of a hyphenated UUID.
    // Other characters are not checked, and anything else returns null.
    return cleaned.takeIf { it.length == 36 && it.count { c -> c == '-' } == 4 }
}

@Singleton
class DestinationsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
    localAccountCacheCleaner: LocalAccountCacheCleaner,
) {
    companion object {
        /**
         * Distance in kilometres, from haversineKm, that the position must move before
         * refreshIfNeeded refetches a non-empty list without force.
         */
        const val MIN_MOVE_KM = 0.5

        /**
         * 20 minutes, or 1,200,000 ms. After a successful fetch, or after restoring a snapshot
         * younger than this, refreshIfNeeded waits out the rest of this time unless forced.
         */
        const val MIN_SUCCESS_INTERVAL_MS = 20 * 60_000L

        const val CACHE_FILE_NAME = "browse_destinations.json"

        /**
         * Names are compared after trimming and lowercasing, so a row named " Nearby City " is
         * dropped from server answers and from the disk snapshot.
         */
        private val SOFT_FALLBACK_NAMES = setOf(
            "nearby city",
            "your region",
            "a nearby landmark",
            "historic old town",
            "waterfront walk",
        )

        private const val ERROR_COOLDOWN_MS = 15_000L

        private const val ERROR_COOLDOWN_429_MS = 45_000L

        private const val EMPTY_RETRY_MAX_COOLDOWN_MS = 120_000L

        /**
         * Upper bound for emptyRetryAttempt. emptyRetryCooldownMs stops growing from attempt 3, so
         * higher counts only change the logged attempt number.
         */
        private const val EMPTY_RETRY_MAX_ATTEMPT = 6

        /** Elapsed times at which browse is re-fetched while graphics are still missing. */
        private val GRAPHIC_POLL_AT_MS = longArrayOf(20_000L, 60_000L, 120_000L, 180_000L)

        /**
         * Great-circle distance by the haversine formula on a sphere of radius 6371 km, with
         * inputs in degrees. Example: points 0.0045° of latitude apart are about 0.5 km apart.
         */
        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val earthRadiusKm = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
            val c = 2 * asin(sqrt(a))
            return earthRadiusKm * c
        }
    }

    /**
     * Main.immediate scope with a SupervisorJob, so a failing poll does not cancel the cache-clear
     * collector, or the other way round. It lives as long as this singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _destinations = MutableStateFlow<List<BrowseDestinationDto>>(emptyList())

    val destinations: StateFlow<List<BrowseDestinationDto>> = _destinations.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)

    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)

    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Position of the last answered query (good or empty) or of the restored snapshot. It is null
     * before that and after clearLocalCache.
     */
    private var lastQueryLat: Double? = null

    private var lastQueryLon: Double? = null

    /**
     * Deadline on the SystemClock.elapsedRealtime clock; refreshIfNeeded will not fetch before it
     * unless forced. 0 means no wait.
     */
    private var cooldownUntilElapsedMs = 0L

    /**
     * Set before the disk read so the snapshot is restored at most once, and set by
     * clearLocalCache so a cleared cache is not read back.
     */
    private var diskLoaded = false

    /**
     * Counts failed or empty fetches in a row, is reset on success, and drives
     * emptyRetryCooldownMs.
     */
    private var emptyRetryAttempt = 0

    /** Polls browse for server-side graphics after a list is shown. */
    private var graphicPollJob: kotlinx.coroutines.Job? = null

    /**
     * Guards graphicPollJob and unusableGraphicUrl, which both the poll coroutine and callers of
     * markGraphicUnusable touch.
     */
    private val graphicPollLock = Any()

    /**
     * Maps a destination id to the graphic URL that failed, or an empty string when that URL was
     * null. A mark holds only while the server keeps sending that same URL.
     */
    private val unusableGraphicUrl = mutableMapOf<String, String>()

    init {
        scope.launch {
            // Every account cache-clear signal also wipes this list, the snapshot file and the
            // poll state.
            localAccountCacheCleaner.localCacheCleared.collect { clearLocalCache() }
        }
    }

    /**
     * Refetches when forced, or once the cooldown has elapsed and the list is empty or the
     * position moved at least [MIN_MOVE_KM] since the last query.
     */
    suspend fun refreshIfNeeded(lat: Double, lon: Double, force: Boolean = false): Boolean {
        // Loading the snapshot first lets a restored list and its remaining cooldown drive the
        // checks below.
        ensureDiskLoaded()
        // While a fetch is in flight, this call returns false rather than starting another.
        if (_isRefreshing.value) return false
        val now = SystemClock.elapsedRealtime()
        val hasNoListYet = _destinations.value.isEmpty()
        if (!force && now < cooldownUntilElapsedMs) return false
        // A forced call ignores the cooldown. An empty list still waits for it, so repeated
        // failures stay throttled.
        if (force || hasNoListYet) return refresh(lat, lon)

        val prevLat = lastQueryLat
        val prevLon = lastQueryLon
        // With no earlier position recorded, any call past the cooldown refetches.
        if (prevLat != null && prevLon != null) {
            val movedKm = haversineKm(prevLat, prevLon, lat, lon)
            // Example: a 0.3 km move returns false even after the cooldown, while a 0.6 km move
            // refetches.
            if (movedKm < MIN_MOVE_KM) return false
        }
        return refresh(lat, lon)
    }

    suspend fun refresh(lat: Double, lon: Double): Boolean {
        ensureDiskLoaded()
        // The flag is cleared in finally, so it drops on every return and on exceptions.
        _isRefreshing.value = true
        val refreshUrl = "${auth.apiRoot()}v1/destinations/browse?lat=$lat&lon=$lon"
        try {
            val response = authorizedHttp.get(refreshUrl)
            if (response.status != HttpStatusCode.OK) {
                val code = response.status.value
                log.warn(AppLogger.Area.NETWORK, "browse_fail", "status=$code")
                // 401 and 403 show a sign-in message, 429 a rate-limit message, and any other code
                // a generic failure.
                _lastError.value = when (code) {
                    401, 403 -> context.getString(R.string.tours_browse_sign_in)
                    429 -> context.getString(R.string.tours_browse_rate_limited)
                    else -> context.getString(R.string.tours_browse_failed)
                }
                // The cooldown is computed before the counter is bumped. The first failure waits
                // 15 s and later ones 30 s, 60 s, then 120 s; a 429 always waits 45 s.
                val coolMs = when (code) {
                    429 -> ERROR_COOLDOWN_429_MS
                    else -> emptyRetryCooldownMs()
                }
                cooldownUntilElapsedMs = SystemClock.elapsedRealtime() + coolMs
                bumpEmptyRetryAttempt()
                return false
            }
            val body = response.body<BrowseDestinationsResponse>()
            val items = body.destinations.filterNot { it.isSoftFallbackPlaceholder() }
            if (items.isEmpty()) {
                // An existing real list is kept when the answer has nothing usable; only a list
                // holding placeholder rows is emptied, and its file is deleted.
                if (_destinations.value.any { it.isSoftFallbackPlaceholder() }) {
                    _destinations.value = emptyList()
                    runCatching { cacheFile().delete() }
                }
                // Error text appears only when there is nothing left to show.
                if (_destinations.value.isEmpty()) {
                    _lastError.value = context.getString(R.string.tours_browse_failed)
                }
                // When a previous list is kept, recording this position means a retry without
                // force needs both the backoff to pass and a 0.5 km move.
                lastQueryLat = lat
                lastQueryLon = lon
                cooldownUntilElapsedMs = SystemClock.elapsedRealtime() + emptyRetryCooldownMs()
                bumpEmptyRetryAttempt()
                log.network("browse_empty", "lat=$lat lon=$lon attempt=$emptyRetryAttempt")
                return false
            }

            _destinations.value = items
            _lastError.value = null
            lastQueryLat = lat
            lastQueryLon = lon
            emptyRetryAttempt = 0
            // Success holds off non-forced refreshes for 20 minutes, however far the user moves.
            cooldownUntilElapsedMs =
                SystemClock.elapsedRealtime() + MIN_SUCCESS_INTERVAL_MS
            persistCache(lat, lon, items)
            log.network("browse_ok", "count=${items.size} lat=$lat lon=$lon")
            // restart=true drops any poll tied to the previous list. A new poll starts only if
            // some row still lacks a usable graphic.
            scheduleGraphicPoll(restart = true)
            return true
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "browse_fail", e.message ?: "error")
            _lastError.value = context.getString(R.string.tours_browse_failed)
            cooldownUntilElapsedMs = SystemClock.elapsedRealtime() + emptyRetryCooldownMs()
            bumpEmptyRetryAttempt()
            return false
        } finally {
            _isRefreshing.value = false
        }
    }

    /** Clears in-memory list, query cache, graphic polling, and on-disk browse snapshot. */
    fun clearLocalCache() {
        _destinations.value = emptyList()
        lastQueryLat = null
        lastQueryLon = null
        // A zero cooldown, together with the empty list, lets the next refreshIfNeeded fetch at
        // once.
        cooldownUntilElapsedMs = 0L
        emptyRetryAttempt = 0
        // Marking the disk as loaded stops a later refresh from restoring the snapshot that is
        // deleted below.
        diskLoaded = true
        synchronized(graphicPollLock) {
            graphicPollJob?.cancel()
            graphicPollJob = null
            unusableGraphicUrl.clear()
        }
        runCatching { cacheFile().delete() }
        log.network("browse_cache_cleared", "")
    }

    /**
     * Worked values: attempt 0 gives 15,000 ms, 1 gives 30,000, 2 gives 60,000, and 3 or more
     * gives 120,000.
     */
    private fun emptyRetryCooldownMs(): Long =
        (ERROR_COOLDOWN_MS * (1L shl emptyRetryAttempt.coerceAtMost(3)))
            .coerceAtMost(EMPTY_RETRY_MAX_COOLDOWN_MS)

    private fun bumpEmptyRetryAttempt() {
        emptyRetryAttempt = (emptyRetryAttempt + 1).coerceAtMost(EMPTY_RETRY_MAX_ATTEMPT)
    }

    private suspend fun ensureDiskLoaded() {
        if (diskLoaded) return
        // The flag is set before the suspending read, so a second call during the read returns at
        // once instead of reading the file again.
        diskLoaded = true
        val cached = withContext(Dispatchers.IO) { readCache() } ?: return
        val items = cached.destinations.filterNot { it.isSoftFallbackPlaceholder() }
        // A snapshot holding only placeholder rows is deleted rather than shown.
        if (items.isEmpty()) {
            runCatching { cacheFile().delete() }
            return
        }
        _destinations.value = items
        lastQueryLat = cached.lat
        lastQueryLon = cached.lon
        // Age uses wall-clock time because elapsedRealtime restarts at boot; a negative age from a
        // clock change counts as zero.
        val ageMs = (System.currentTimeMillis() - cached.savedAtMs).coerceAtLeast(0L)
        if (ageMs < MIN_SUCCESS_INTERVAL_MS) {
            // Example: a snapshot saved 5 minutes ago leaves 15 minutes of cooldown.
            cooldownUntilElapsedMs = SystemClock.elapsedRealtime() + (MIN_SUCCESS_INTERVAL_MS - ageMs)
        }
        log.network(
            "browse_cache_hit",
            "count=${items.size} ageMs=$ageMs lat=${cached.lat} lon=${cached.lon}",
        )
        // restart=false keeps any poll that is already running.
        scheduleGraphicPoll(restart = false)
    }

    /**
     * Marks a browse row's graphic as unusable until the server sends a different
     * [BrowseDestinationDto.graphicUrl].
     */
    fun markGraphicUnusable(id: String, graphicUrl: String?) {
        if (id.isBlank()) return
        synchronized(graphicPollLock) {
            // Storing the exact URL lets destinationsNeedGraphic drop the mark once the server
            // sends a different one.
            unusableGraphicUrl[id] = graphicUrl.orEmpty()
        }
        scheduleGraphicPoll(restart = false)
    }

    /**
     * All scheduling runs under the lock, so two callers cannot both see no active job and launch
     * two polls.
     */
    private fun scheduleGraphicPoll(restart: Boolean) {
        synchronized(graphicPollLock) {
            if (restart) {
                graphicPollJob?.cancel()
                graphicPollJob = null
            }
            if (!destinationsNeedGraphic()) return
            if (graphicPollJob?.isActive == true) return
            // Without a recorded position there is nothing to query again, so no poll starts.
            val lat = lastQueryLat ?: return
            val lon = lastQueryLon ?: return
            graphicPollJob = scope.launch {
                var lastDelay = 0L
                for (delayMs in GRAPHIC_POLL_AT_MS) {
                    // Each delay is the gap between listed times (20 s, then 40 s, 60 s and 60 s),
                    // so polls run 20, 60, 120 and 180 s after scheduling.
                    delay(delayMs - lastDelay)
                    lastDelay = delayMs
                    // The check runs before and after each fetch, so polling stops as soon as
                    // every row has a usable graphic.
                    if (!destinationsNeedGraphic()) break
                    pollBrowseGraphics(lat, lon)
                    if (!destinationsNeedGraphic()) break
                }
            }
        }
    }

    private fun destinationsNeedGraphic(): Boolean {
        synchronized(graphicPollLock) {
            val list = _destinations.value
            val ids = list.map { it.id }.toSet()
            // Marks for ids no longer in the list are dropped, so the map never holds more ids
            // than the list.
            unusableGraphicUrl.keys.retainAll(ids)
            // True when a row has no URL or still has the URL marked unusable. A mark whose URL
            // has changed is removed when its row is checked, and that row counts as fine.
            return list.any { dest ->
                val url = dest.graphicUrl.orEmpty()
                when {
                    url.isBlank() -> true
                    unusableGraphicUrl[dest.id] == null -> false
                    unusableGraphicUrl[dest.id] != url -> {
                        unusableGraphicUrl.remove(dest.id)
                        false
                    }
                    else -> true
                }
            }
        }
    }

    /**
     * Unlike refresh, this leaves the cooldown, error text, retry counter and busy flag alone, and
     * ignores empty answers so the shown list is never wiped.
     */
    private suspend fun pollBrowseGraphics(lat: Double, lon: Double) {
        try {
            val response = authorizedHttp.get("${auth.apiRoot()}v1/destinations/browse?lat=$lat&lon=$lon")
            if (response.status != HttpStatusCode.OK) {
                log.network("browse_graphic_poll", "status=${response.status.value}")
                return
            }
            val body = response.body<BrowseDestinationsResponse>()
            val items = body.destinations.filterNot { it.isSoftFallbackPlaceholder() }
            if (items.isEmpty()) return
            _destinations.value = items
            persistCache(lat, lon, items)
            log.network("browse_graphic_poll", "count=${items.size} lat=$lat lon=$lon")
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "browse_graphic_poll", e.message ?: "error")
        }
    }

    /**
     * savedAtMs uses the wall clock so ensureDiskLoaded can work out the snapshot's age after a
     * restart; write errors are only logged.
     */
    private suspend fun persistCache(lat: Double, lon: Double, items: List<BrowseDestinationDto>) {
        val payload = BrowseLocalCache(
            lat = lat,
            lon = lon,
            savedAtMs = System.currentTimeMillis(),
            destinations = items,
        )
        withContext(Dispatchers.IO) {
            runCatching {
                cacheFile().writeText(json.encodeToString(BrowseLocalCache.serializer(), payload))
            }.onFailure { e ->
                log.warn(AppLogger.Area.NETWORK, "browse_cache_write_fail", e.message ?: "")
            }
        }
    }

    private fun readCache(): BrowseLocalCache? {
        val file = cacheFile()
        // Missing, empty and undecodable files all count as having no snapshot.
        if (!file.isFile || file.length() == 0L) return null
        return runCatching {
            json.decodeFromString(BrowseLocalCache.serializer(), file.readText())
        }.onFailure { e ->
            log.warn(AppLogger.Area.NETWORK, "browse_cache_read_fail", e.message ?: "")
        }.getOrNull()
    }

    private fun cacheFile(): File =
        File(context.filesDir, CACHE_FILE_NAME)

    /** Deletes server-side nearby rows for this user; returns removed count or null on failure. */
    suspend fun clearServerBrowse(): Int? {
        return try {
            val response = authorizedHttp.delete("${auth.apiRoot()}v1/destinations/browse")
            // Any 2xx status counts as success here, while browse needs exactly 200.
            if (!response.status.isSuccess()) {
                log.warn(AppLogger.Area.NETWORK, "browse_clear_fail", "status=${response.status.value}")
                return null
            }
            val cleared = response.body<ClearBrowseResponse>().cleared
            // The local list and file are cleared only after the server confirms the delete.
            clearLocalCache()
            log.network("browse_clear_ok", "cleared=$cleared")
            cleared
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "browse_clear_fail", e.message ?: "error")
            null
        }
    }

    suspend fun recordClick(item: BrowseDestinationDto) {
        try {
            // The response status is not checked; only thrown exceptions are logged, and the
            // caller never sees a failure.
            authorizedHttp.post("${auth.apiRoot()}v1/destinations/click") {
                setBody(
                    TextContent(
                        json.encodeToString(
                            DestinationClickRequest.serializer(),
                            DestinationClickRequest(
                                id = item.id,
                                name = item.name,
                                reason = item.reason,
                            ),
                        ),
                        ContentType.Application.Json,
                    ),
                )
            }
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "dest_click_fail", e.message ?: "error")
        }
    }

    fun seedMessage(item: BrowseDestinationDto): String {
        // A non-blank server label is used as it is. Otherwise the reason code picks a local
        // string, and unknown codes get the generic suggestion label.
        val reasonLabel = item.seedReasonLabel.ifBlank {
            when (item.reason) {
                "nearby_landmark" -> context.getString(R.string.dest_seed_reason_landmark)
                "region" -> context.getString(R.string.dest_seed_reason_region)
                "city" -> context.getString(R.string.dest_seed_reason_city)
                else -> context.getString(R.string.dest_seed_reason_suggestion)
            }
        }
        return context.getString(R.string.dest_seed_message, item.name, reasonLabel)
    }

    /** Rows with generic placeholder names that carry no real destination. */
    private fun BrowseDestinationDto.isSoftFallbackPlaceholder(): Boolean =
        name.trim().lowercase(Locale.ROOT) in SOFT_FALLBACK_NAMES
}
