package com.lanvotia.anyaudioguide.data.realtime

import android.content.Context
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Publication des sons de tour du host Realtime.
 *
 * Les clips audio sont téléversés via `POST /v1/media` puis attachés au
 * message serveur (`PATCH .../messages/{id}/media`) ; les autres membres les
 * téléchargent (`GET /v1/media/{id}`) puis les jouent localement.
 *
 * Idempotent : les clips déjà publiés pour un message ne sont pas
 * re-téléversés, et le résultat est mémorisé ([published]).
 */
@Singleton
class HostTourAudioSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** messageId serveur → audio déjà publié. */
    private val published = ConcurrentHashMap<Long, PublishedAudio>()
    /**
     * Serializes publishes so concurrent calls for one message cannot upload the same clips twice.
     */
    private val publishMutex = Mutex()

    data class PublishedAudio(
        val audioPath: String,
        val mediaIds: List<Long>,
        val durationsMs: List<Long>,
        /** Faux tant que la playlist source n'est pas complète. */
        val complete: Boolean,
        /** False while the PATCH that attaches the first media to the message has not succeeded. */
        val attached: Boolean = true,
    )

    /**
     * Garantit que le message est attaché aux bons médias serveur. Renvoie null
     * si aucun clip n'est disponible ou n'a pu être téléversé.
     */
    suspend fun ensurePublished(
        serverTripId: Long,
        serverMessageId: Long,
        audioPath: String,
    ): PublishedAudio? = publishMutex.withLock {
        val clipFiles = resolveClipFiles(audioPath) ?: return null
        if (clipFiles.isEmpty()) return null
        val complete = playlistComplete(audioPath)

        val existing = published[serverMessageId]
        // Reuse only when the path is unchanged, the first media is attached and every local clip
        // already has a media id. A playlist that has just become complete still runs again so that
        // `complete` gets stored as true. For example, 2 ids stored with complete=false and 2 clips
        // now complete makes nothing upload, but the entry is refreshed.
        if (
            existing != null &&
            existing.audioPath == audioPath &&
            existing.attached &&
            existing.mediaIds.size >= clipFiles.size &&
            (existing.complete || !complete)
        ) {
            return existing
        }

        val mediaIds = mutableListOf<Long>()
        val durations = mutableListOf<Long>()
        // Ids are reused only for the same audioPath. A different path uploads every clip again.
        val alreadyAttachedIds = existing?.takeIf { it.audioPath == audioPath }?.mediaIds ?: emptyList()
        val alreadyAttachedDurations = existing?.takeIf { it.audioPath == audioPath }?.durationsMs ?: emptyList()

        for ((i, file) in clipFiles.withIndex()) {
            // Reuse is positional, so clip i keeps media id i as long as the playlist order is
            // unchanged.
            if (i < alreadyAttachedIds.size) {
                mediaIds.add(alreadyAttachedIds[i])
                // A stored duration is kept only if positive. Otherwise probe the file, then the
                // playlist's declared duration, else 0.
                durations.add(
                    alreadyAttachedDurations.getOrNull(i).takeIf { it != null && it > 0 }
                        ?: AudioFileDuration.durationMs(file.absolutePath) ?: playlistDurationAt(audioPath, i) ?: 0L,
                )
            } else {
                val mid = uploadAudio(serverTripId, file)
                if (mid == null) {
                    log.ui("insync_upload_fail", "messageId=$serverMessageId clip=$i")
                    // Nothing published yet means failure. Otherwise the list is truncated, and
                    // the next call retries because mediaIds.size < clipFiles.size.
                    if (mediaIds.isEmpty()) return null
                    // Publie les clips déjà téléversés.
                    break
                }
                mediaIds.add(mid)
                durations.add(
                    AudioFileDuration.durationMs(file.absolutePath)
                        ?: playlistDurationAt(audioPath, i)
                        ?: 0L,
                )
            }
        }
        if (mediaIds.isEmpty()) return null

        val firstId = mediaIds.first()
        // Only the first media is attached to the message, so the PATCH is sent only when that id
        // changes or the last attempt failed. Appending clips never re-sends it.
        val attached =
            if (existing == null || !existing.attached || existing.mediaIds.firstOrNull() != firstId) {
                attachMedia(serverTripId, serverMessageId, firstId)
            } else {
                true
            }

        PublishedAudio(
            audioPath = audioPath,
            mediaIds = mediaIds,
            durationsMs = durations,
            complete = complete,
            attached = attached,
        ).also {
            // Stored even if attachMedia failed; attached = false makes the next call send it again.
            published[serverMessageId] = it
            log.ui(
                "insync_audio_published",
                "messageId=$serverMessageId clips=${mediaIds.size} complete=$complete ids=$mediaIds",
            )
        }
    }

    /**
     * Matérialise localement l'audio d'un message distant à partir de ses médias
     * serveur, puis renvoie le chemin local (fichier unique ou playlist).
     * Réutilise les fichiers de clips déjà présents.
     */
    suspend fun materializeLocalAudio(
        serverMessageId: Long,
        mediaIds: List<Long>,
        durationsMs: List<Long>,
        complete: Boolean = true,
    ): String? {
        if (mediaIds.isEmpty()) return null
        val guidesDir = File(context.filesDir, "guides").apply { mkdirs() }
        // For example, message 42 gives guideId 9_000_000_000_042.
        val syntheticGuideId = HOST_GUIDE_BASE + serverMessageId

        if (mediaIds.size == 1) {
            val dest = File(guidesDir, "hostmsg_${serverMessageId}_m${mediaIds.first()}.mp3")
            // A zero-length file counts as missing and is fetched again.
            if (!dest.exists() || dest.length() == 0L) {
                downloadMedia(mediaIds.first(), dest) ?: return null
            }
            return dest.takeIf { it.exists() }?.absolutePath
        }

        val clipPaths = mediaIds.mapIndexed { i, mediaId ->
            val dest = File(guidesDir, "hostmsg_${serverMessageId}_c${i}_m$mediaId.mp3")
            if (!dest.exists() || dest.length() == 0L) {
                // This return leaves materializeLocalAudio itself, not just the lambda. Clips
                // already downloaded stay on disk and are reused next time.
                downloadMedia(mediaId, dest) ?: return null
            }
            dest.absolutePath
        }
        val durs = mediaIds.indices.map { i ->
            durationsMs.getOrNull(i)?.takeIf { it > 0 } ?: run {
                val f = File(clipPaths[i])
                AudioFileDuration.durationMs(f.absolutePath) ?: 0L
            }
        }
        val playlist = GuideAudioPlaylist(
            syntheticGuideId,
            clipPaths,
            durs,
            complete = complete,
        )
        val playlistFile = GuideAudioPlaylist.write(guidesDir, playlist)
        // Retire l'éventuel fichier mono-clip devenu obsolète.
        File(guidesDir, "hostmsg_${serverMessageId}_m${mediaIds.first()}.mp3").delete()
        return playlistFile.absolutePath
    }

    fun updateLocalComplete(playlistPath: String, complete: Boolean) {
        if (!GuideAudioPlaylist.isPlaylistPath(playlistPath)) return
        val file = File(playlistPath)
        val playlist = GuideAudioPlaylist.read(file) ?: return
        val updated = playlist.copy(complete = complete)
        // Skips the rewrite and the log when the flag is already right.
        if (playlist.complete == complete) return
        GuideAudioPlaylist.write(file.parentFile ?: return, updated)
        log.ui("insync_playlist_complete", "path=$playlistPath complete=$complete")
    }

    fun localClipCount(path: String?): Int {
        if (path.isNullOrBlank()) return 0
        val file = File(path)
        if (!file.exists()) return 0
        if (GuideAudioPlaylist.isPlaylistPath(path)) {
            // Only clips whose file still exists are counted, so a partly deleted playlist reads
            // as truncated.
            return GuideAudioPlaylist.read(file)?.clips?.count { File(it).exists() } ?: 0
        }
        // An existing non-playlist file is one clip.
        return 1
    }

    fun needsRematerialize(existingPath: String?, mediaIds: List<Long>): Boolean {
        if (mediaIds.isEmpty()) return false
        // A missing local file always needs rebuilding when the server has media.
        if (existingPath.isNullOrBlank() || !File(existingPath).exists()) return true
        // Clips materialized here name their media id, so a message recorded again is fetched again.
        val clips =
            if (GuideAudioPlaylist.isPlaylistPath(existingPath)) {
                GuideAudioPlaylist.read(File(existingPath))?.clips.orEmpty()
            } else {
                listOf(existingPath)
            }
        if (clips.zip(mediaIds).any { (clip, id) ->
                File(clip).name.startsWith("hostmsg_") && !clip.endsWith("_m$id.mp3")
            }
        ) {
            return true
        }
        val local = localClipCount(existingPath)
        // Playlist tronquée ou mono-fichier alors que le serveur a N médias.
        return local < mediaIds.size
    }

    private fun resolveClipFiles(audioPath: String): List<File>? {
        val root = File(audioPath)
        if (!root.exists()) return null
        return if (GuideAudioPlaylist.isPlaylistPath(audioPath)) {
            val playlist = GuideAudioPlaylist.read(root) ?: return null
            // Missing or empty clips are dropped; if none remain, the result is null rather than
            // an empty list.
            playlist.clips.map { File(it) }.filter { it.exists() && it.length() > 0L }
                .takeIf { it.isNotEmpty() }
        } else {
            // An empty single file gives null.
            listOf(root).takeIf { root.length() > 0L }
        }
    }

    private fun playlistComplete(audioPath: String): Boolean {
        // A single file, or a playlist that cannot be read, counts as complete.
        if (!GuideAudioPlaylist.isPlaylistPath(audioPath)) return true
        return GuideAudioPlaylist.read(File(audioPath))?.complete ?: true
    }

    private fun playlistDurationAt(audioPath: String, index: Int): Long? {
        if (!GuideAudioPlaylist.isPlaylistPath(audioPath)) return null
        return GuideAudioPlaylist.read(File(audioPath))?.durationsMs?.getOrNull(index)
    }

    /** `POST /v1/media` → id serveur du média audio, ou null en cas d'échec. */
    private suspend fun uploadAudio(serverTripId: Long, file: File): Long? = runCatching {
        val url = "${auth.apiRoot()}v1/media"
        val form = formData {
            append(
                "file",
                file.readBytes(),
                Headers.build {
                    append(HttpHeaders.ContentType, "audio/mpeg")
                    append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                },
            )
            append("kind", "audio")
            append("trip_id", serverTripId.toString())
        }
        val response = authorizedHttp.post(url) {
            setBody(MultiPartFormDataContent(form))
        }
        // Both 201 and 200 count as success.
        if (response.status != HttpStatusCode.Created && response.status != HttpStatusCode.OK) {
            log.ui("insync_upload_http", "status=${response.status.value} file=${file.name}")
            return@runCatching null
        }
        // A non-positive id is treated as an upload failure.
        response.body<MediaFileDto>().id.takeIf { it > 0 }
    }.onFailure { log.ui("insync_upload_err", "file=${file.name} err=${it.message}") }
        .getOrNull()

    /** `PATCH /v1/trips/{tripId}/messages/{id}/media` — attache le premier média au message. */
    private suspend fun attachMedia(serverTripId: Long, messageId: Long, mediaId: Long): Boolean =
        runCatching {
            val url = "${auth.apiRoot()}v1/trips/$serverTripId/messages/$messageId/media"
            val body = json.encodeToString(
                AttachMediaRequest.serializer(),
                AttachMediaRequest(mediaId),
            )
            val response = authorizedHttp.patch(url) {
                setBody(TextContent(body, ContentType.Application.Json))
            }
            // Échec non bloquant : un log est émis, et false fait réessayer l'appel suivant.
            if (response.status != HttpStatusCode.OK) {
                log.ui("insync_attach_media_fail", "status=${response.status.value} messageId=$messageId")
            }
            response.status == HttpStatusCode.OK
        }.onFailure { log.ui("insync_attach_media_fail", "messageId=$messageId err=${it.message}") }
            .getOrDefault(false)

    private suspend fun downloadMedia(mediaId: Long, dest: File): File? = runCatching {
        val url = "${auth.apiRoot()}v1/media/$mediaId"
        val response = authorizedHttp.get(url)
        // On a non-200 status dest is left untouched and null is returned.
        if (response.status != HttpStatusCode.OK) return@runCatching null
        dest.parentFile?.mkdirs()
        response.bodyAsChannel().toInputStream().use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        // An empty download is reported as failure.
        dest.takeIf { it.exists() && it.length() > 0L }
    }.onFailure { log.ui("insync_download_fail", "mediaId=$mediaId err=${it.message}") }
        .getOrElse {
            // A partly written file is removed on error so the non-empty check cannot reuse it
            // later.
            dest.delete()
            null
        }

    companion object {
        /** Base des guideId synthétiques des playlists de messages distants. */
        private const val HOST_GUIDE_BASE = 9_000_000_000_000L
    }
}
