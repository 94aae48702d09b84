package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import com.lanvotia.anyaudioguide.media.ImageStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripMessageSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
) {
    companion object

    /** Returns a cached jpg/png for the media id, or downloads it; null for audio or failed responses. */
    private suspend fun resolveImageMediaFile(mediaId: Long): File? {
        val probe = File(ImageStorage.imagesDir(context), "media_$mediaId.bin")
        val jpg = File(ImageStorage.imagesDir(context), "media_$mediaId.jpg")
        val png = File(ImageStorage.imagesDir(context), "media_$mediaId.png")
        // A non-empty cached jpg or png skips the network; zero-length files count as absent.
        listOf(jpg, png).forEach { f ->
            if (f.exists() && f.length() > 0) return f
        }
        val url = auth.apiRoot() + "v1/media/$mediaId"
        val response = authorizedHttp.get(url)
        // Any status other than 200, including other 2xx codes, returns null without caching.
        if (response.status != HttpStatusCode.OK) return null
        val ct = (response.headers[HttpHeaders.ContentType] ?: "").lowercase()
        // Any content type mentioning audio, mpeg or mp4 returns null before anything is written
        // to the images dir.
        if (ct.contains("audio") || ct.contains("mpeg") || ct.contains("mp4")) return null
        // A missing or unrecognised content type is stored as jpg.
        val ext = when {
            ct.contains("png") -> "png"
            ct.contains("webp") -> "webp"
            else -> "jpg"
        }
        val dest = File(ImageStorage.imagesDir(context), "media_$mediaId.$ext")
        dest.parentFile?.mkdirs()
        response.bodyAsChannel().toInputStream().use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        probe.delete()
        // An empty body yields null.
        return dest.takeIf { it.length() > 0 }
    }

    private fun parseCreatedAt(raw: String?): Long {
        // A missing or unparseable timestamp falls back to the current time instead of failing.
        if (raw.isNullOrBlank()) return System.currentTimeMillis()
        return try {
            Instant.parse(raw).toEpochMilli()
        } catch (_: Throwable) {
            System.currentTimeMillis()
        }
    }

    /**
     * Only user-role messages get an author: the server's user_id first, else the one already
     * stored on the local turn.
     */
    private fun messageAuthorUserId(msg: ServerMessageDto, existing: ConversationTurnEntity?): Long? = when {
        !msg.role.equals("user", ignoreCase = true) -> null
        msg.user_id != null -> msg.user_id
        existing?.serverUserId != null -> existing.serverUserId
        else -> null
    }

}
