/*
 * Fetches per-trip graphic metadata from the server and downloads artwork images shrunk for media
 * session use. Ensure and review both go through applyGraphicResponse, which posts to a trip
 * endpoint, writes the returned id, public id, name and short description into the trip row, then
 * stamps that call's time column. A 404 adds the server trip id to an in-memory set, and while the
 * id is there, ensure and review return null without sending a request. clearSuspectedGone and
 * detachAllTourGraphics remove entries from that set. downloadArtworkBytes turns a public id into
 * a URL, reads the body on the IO dispatcher and re-encodes it as JPEG with its longest edge at
 * most 512 pixels.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.EnsureGraphicResponse
import com.lanvotia.anyaudioguide.domain.model.ArtworkRefreshPolicy
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class GraphicsRepository @Inject constructor(
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val tripDao: TripDao,
    private val log: AppLogger,
) {
    /**
     * Server trip ids that got a 404, held in memory only; a concurrent set because this
     * singleton's suspend methods may add and remove from different threads.
     */
    private val suspectedGone = ConcurrentHashMap.newKeySet<Long>()

    fun absoluteUrl(pathOrUrl: String?): String? {
        if (pathOrUrl.isNullOrBlank()) return null
        // Any value starting with "http", https included, is treated as already absolute.
        if (pathOrUrl.startsWith("http")) return pathOrUrl
        val root = auth.apiRoot().trimEnd('/')
        val suffix = if (pathOrUrl.startsWith("/")) pathOrUrl else "/$pathOrUrl"
        return root + suffix
    }

    fun urlForPublicId(publicId: String?): String? {
        if (publicId.isNullOrBlank()) return null
        return absoluteUrl("/v1/graphics/$publicId")
    }

    /**
     * Returns a copy, so later adds or removals do not show through to the caller.
     */
    fun suspectedGoneServerIds(): Set<Long> = suspectedGone.toSet()

    fun clearSuspectedGone(serverTripId: Long) {
        suspectedGone.remove(serverTripId)
    }

    suspend fun currentTrip(localTripId: Long): TripEntity? = tripDao.getById(localTripId)

    suspend fun ensureForLocalTrip(localTripId: Long, serverTripId: Long): Long? {
        // Skips the request for a trip that earlier answered 404 until its id is cleared.
        if (suspectedGone.contains(serverTripId)) return null
        return applyGraphicResponse(
            localTripId = localTripId,
            serverTripId = serverTripId,
            path = "v1/trips/$serverTripId/ensure-graphic",
            event = "ensure_graphic",
            stamp = { at -> tripDao.updateGraphicCheckedAt(localTripId, at) },
        )
    }

    suspend fun reviewForLocalTrip(localTripId: Long, serverTripId: Long, force: Boolean = false): Long? {
        if (suspectedGone.contains(serverTripId)) return null
        val q = if (force) "?force=1" else ""
        return applyGraphicResponse(
            localTripId = localTripId,
            serverTripId = serverTripId,
            path = "v1/trips/$serverTripId/review-graphic$q",
            event = "review_graphic",
            stamp = { at -> tripDao.updateGraphicReviewedAt(localTripId, at) },
        )
    }

    suspend fun detachAllTourGraphics(): Int {
        val cleared = tripDao.detachAllGraphics()
        // After every trip's graphic is detached, earlier 404s are forgotten so all trips can be
        // requested again.
        suspectedGone.clear()
        log.network("graphic_detach_all", "tours=$cleared")
        return cleared
    }

    private suspend fun applyGraphicResponse(
        localTripId: Long,
        serverTripId: Long,
        path: String,
        event: String,
        stamp: suspend (Long) -> Unit,
    ): Long? =
        try {
            val response = authorizedHttp.post(auth.apiRoot() + path)
            // Only 200 counts as success; any other status, other 2xx included, takes the failure
            // branch.
            if (response.status != HttpStatusCode.OK) {
                log.warn(AppLogger.Area.NETWORK, "${event}_fail", "server=$serverTripId status=${response.status.value}")
                // Only 404 marks the trip as gone; other statuses just record the failure time.
                if (response.status == HttpStatusCode.NotFound) {
                    suspectedGone.add(serverTripId)
                }
                tripDao.markGraphicFailed(localTripId, System.currentTimeMillis())
                null
            } else {
                val body: EnsureGraphicResponse = response.body()
                val id = body.graphicId
                // A blank publicId falls back to graphicPublicIdFromUrl on graphicUrl; blank name
                // or description are stored as null.
                val pub = body.publicId.takeIf { it.isNotBlank() }
                    ?: graphicPublicIdFromUrl(body.graphicUrl)
                val name = body.name.takeIf { it.isNotBlank() }
                val shortDescription = body.shortDescription.takeIf { it.isNotBlank() }
                tripDao.updateGraphicMeta(localTripId, id, pub, name, shortDescription)
                // The checked or reviewed time is written only after the metadata update.
                stamp(System.currentTimeMillis())
                log.network(
                    "${event}_ok",
                    "local=$localTripId server=$serverTripId graphic=$id replaced=${body.replaced}",
                )
                id
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below does not swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "${event}_fail", e.message ?: "error")
            // Only exceptions the policy counts as failures record a failure time; others are
            // logged and yield null.
            if (ArtworkRefreshPolicy.countsAsFailure(e)) {
                tripDao.markGraphicFailed(localTripId, System.currentTimeMillis())
            }
            null
        }

    suspend fun cachedBearer(): String? = auth.bearerAccessToken()

    suspend fun downloadArtworkBytes(graphicPublicId: String): ByteArray? =
        withContext(Dispatchers.IO) {
            val url = urlForPublicId(graphicPublicId) ?: return@withContext null
            try {
                val response = authorizedHttp.get(url)
                if (!response.status.isSuccess()) {
                    log.warn(
                        AppLogger.Area.NETWORK,
                        "graphic_artwork_fail",
                        "id=$graphicPublicId status=${response.status.value}",
                    )
                    return@withContext null
                }
                // Reads the whole body into memory; an empty body yields null rather than an empty
                // image.
                val raw = response.bodyAsChannel().toInputStream().use { it.readBytes() }
                if (raw.isEmpty()) return@withContext null
                val compressed = compressForMediaSession(raw)
                log.network(
                    "graphic_artwork_ok",
                    "id=$graphicPublicId raw=${raw.size} out=${compressed.size}",
                )
                compressed
            } catch (e: Exception) {
                log.warn(AppLogger.Area.NETWORK, "graphic_artwork_fail", e.message ?: "error")
                null
            }
        }

    private fun compressForMediaSession(raw: ByteArray, maxEdge: Int = 512): ByteArray {
        // Bytes that do not decode as a bitmap are returned unchanged, without re-encoding.
        val source = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return raw
        val longestEdge = maxOf(source.width, source.height).coerceAtLeast(1)
        val scaled =
            if (longestEdge > maxEdge) {
                // Example: 2048x1024 gives scale 0.25 and a 512x256 result; images of 512 pixels
                // or less on their longest edge keep their size.
                val scale = maxEdge.toFloat() / longestEdge
                val width = (source.width * scale).toInt().coerceAtLeast(1)
                val height = (source.height * scale).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(source, width, height, true).also { scaledCopy ->
                    if (scaledCopy !== source) {
                        source.recycle()
                    }
                }
            } else {
                source
            }
        return try {
            // Re-encodes as JPEG at quality 85, whatever the input format was.
            ByteArrayOutputStream().use { output ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)
                output.toByteArray()
            }
        } finally {
            // Runs even if compress throws; source is either this same bitmap or was already
            // recycled above.
            scaled.recycle()
        }
    }
}
