/*
 * Fetches numbered MP3 chapters for a server message into the app's "guides" directory and
 * rebuilds a JSON playlist from the unbroken run of chapters that starts at index 0. ingestChapter
 * finds the local guide and turn, then either reuses a staged clip or downloads the chapter by
 * public id. It merges titles from the previous playlist with chapter files found on disk, writes
 * the playlist and points the guide and turn rows at it. markComplete sets the complete flag on an
 * existing playlist, and clearLocalForMessage hands the guide id and message id to the deletion
 * helpers. When no guide row matches, a synthetic id built from the message id names the files.
 */
package com.lanvotia.anyaudioguide.data.realtime

import android.content.Context
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.data.local.PendingAccountMedia
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads server-authored MP3 chapter files by public id and keeps a local playlist manifest.
 */
@Singleton
class ServerChapterAudioSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val guideApi: GuideApi,
    private val tripRepository: TripRepository,
    private val log: AppLogger,
) {
    /**
     * Held for the whole body of each public method, so one call's scan, download and playlist
     * write finish before another call starts. Mutex is not reentrant, so code running inside must
     * not lock it again.
     */
    private val mutex = Mutex()

    /**
     * Resolves the guide id through the same chain ingestChapter uses, so it targets the same
     * guide_<id> file names. Staged clips are keyed by server message id instead.
     */
    suspend fun clearLocalForMessage(localTripId: Long, serverMessageId: Long) {
        mutex.withLock {
            val guideId = resolveGuideIdLocked(localTripId, serverMessageId)
            val guidesDir = File(context.filesDir, "guides")
            GuideAudioPlaylist.deleteAllForGuide(guidesDir, guideId)
            PendingAccountMedia.deleteStagedMessageClips(guidesDir, serverMessageId)
            log.ui("chapter_local_cleared", "messageId=$serverMessageId guideId=$guideId")
        }
    }

    /**
     * Returns null on a blank public id, a negative index or a failed download. It also returns
     * null when chapter 0 is not yet on disk, because no playlist can be built without it.
     */
    suspend fun ingestChapter(
        localTripId: Long,
        serverMessageId: Long,
        index: Int,
        publicId: String,
        durationMs: Long,
        title: String,
        forceRedownload: Boolean = false,
    ): IngestResult? = mutex.withLock {
        if (publicId.isBlank() || index < 0) return@withLock null
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        val guide = tripRepository.getGuideByServerMessageId(localTripId, serverMessageId)
            ?: turn?.let { resolveGuideFallback(localTripId, it.id) }

        val guidesDir = File(context.filesDir, "guides").apply { mkdirs() }
        // Example: with no guide row and message 42, the id is 8_000_000_000_042 and chapter 3 is
        // stored as guide_8000000000042_c3.mp3.
        val guideId = guide?.id ?: (SYNTHETIC_GUIDE_BASE + serverMessageId)
        val file = File(guidesDir, "guide_${guideId}_c$index.mp3")
        // On forced redownload, both the final file and the staged clip are dropped, so the
        // download branch below runs.
        if (forceRedownload && file.exists()) {
            file.delete()
        }
        if (forceRedownload) {
            PendingAccountMedia.messageClipFile(guidesDir, serverMessageId, index).delete()
        }

        val staged = PendingAccountMedia.messageClipFile(guidesDir, serverMessageId, index)
        // Files under MIN_BYTES are treated as absent. A large enough staged clip is moved into
        // place, with copy-then-delete used when rename fails, for example across filesystems.
        if (!file.exists() || file.length() < MIN_BYTES) {
            if (staged.exists() && staged.length() >= MIN_BYTES) {
                if (!staged.renameTo(file)) {
                    staged.copyTo(file, overwrite = true)
                    staged.delete()
                }
            }
        }
        val downloaded = file.exists() && file.length() >= MIN_BYTES
        if (!downloaded) {
            // Any exception from the download is logged, and the call returns null without
            // touching the playlist.
            val result = runCatching { guideApi.downloadMediaByPublicId(publicId, file) }
            if (result.isFailure) {
                log.ui(
                    "chapter_download_fail",
                    "messageId=$serverMessageId index=$index err=${result.exceptionOrNull()?.message}",
                )
                return@withLock null
            }
        }

        // A positive server duration wins. Otherwise the file is probed, and an unreadable probe
        // gives 0.
        val durationValue =
            if (durationMs > 0) durationMs
            else AudioFileDuration.durationMs(file.absolutePath) ?: 0L

        val playlistFile = File(guidesDir, "guide_$guideId.playlist.json")
        val existingPlaylist = GuideAudioPlaylist.read(playlistFile)
        // True only if the previous playlist listed a non-blank clip path that still exists on
        // disk.
        val hadClipsBefore = existingPlaylist?.clips?.any { clip ->
            clip.isNotBlank() && File(clip).exists()
        } ?: false
        // The disk scan always yields empty titles, so titles from the previous playlist fill
        // those blanks by chapter index.
        val priorTitles = titlesByChapterIndex(existingPlaylist, guideId)
        val local = scanChapterFiles(guidesDir, guideId).toMutableMap()
        priorTitles.forEach { (priorIndex, priorTitle) ->
            val existingEntry = local[priorIndex] ?: return@forEach
            if (priorTitle.isNotBlank() && existingEntry.title.isBlank()) {
                local[priorIndex] = existingEntry.copy(title = priorTitle)
            }
        }
        // A non-blank request title wins. A blank one falls back to the prior title stored for
        // this index.
        val requestTitle = title.trim().ifBlank { priorTitles[index].orEmpty() }
        local[index] = ChapterFile(file.absolutePath, durationValue, requestTitle)

        // Example: keys {0,1,3} give contiguousEnd 1, so chapter 3 is left out of the playlist.
        // Keys {1,2} leave it at -1 and the call returns null.
        var contiguousEnd = -1
        val keys = local.keys.sorted()
        if (keys.isNotEmpty() && local.containsKey(0)) {
            for (i in 0..keys.last()) {
                if (local.containsKey(i)) {
                    contiguousEnd = i
                } else {
                    break
                }
            }
        }

        var playPath = ""
        var complete = false
        val clipsForTurn: List<String>
        if (contiguousEnd >= 0) {
            clipsForTurn = (0..contiguousEnd).map { local.getValue(it).path }
            val durations = (0..contiguousEnd).map { local.getValue(it).durationMs }
            // Blank titles are shown as "Part" in the playlist.
            val chapterTitles = (0..contiguousEnd).map { local.getValue(it).title.trim().ifBlank { "Part" } }
            // Keeps the complete flag from the prior playlist, so chapters arriving after
            // markComplete do not clear it.
            complete = existingPlaylist?.complete == true
            val merged = GuideAudioPlaylist(
                guideId = guideId,
                clips = clipsForTurn,
                durationsMs = durations,
                titles = chapterTitles,
                complete = complete,
            )
            GuideAudioPlaylist.write(guidesDir, merged)
            playPath = playlistFile.absolutePath
            if (guide != null) {
                tripRepository.updateGuideAudioPath(guide.id, playPath)
            }
            if (turn != null) {
                tripRepository.updateTurnAudioPath(turn.id, playPath)
            }
        } else {
            return@withLock null
        }

        // Example: chapter 0 arriving first with no earlier playable clips gives true. Chapter 1
        // arriving first produces no result at all.
        val isFirstClip = !hadClipsBefore && clipsForTurn.size == 1
        log.ui(
            "chapter_ingest",
            "messageId=$serverMessageId index=$index guideId=$guideId clips=${clipsForTurn.size} complete=$complete",
        )
        IngestResult(
            playPath = playPath,
            guideId = guideId,
            turnId = turn?.id,
            isFirstClip = isFirstClip,
            clipPath = file.absolutePath,
            chapterIndex = index,
            requestSummary = guide?.requestSummary.orEmpty(),
        )
    }

    /**
     * Returned to callers of ingestChapter. turnId is null when no conversation turn matched the
     * message, and requestSummary is empty when no guide row exists.
     */
    data class IngestResult(
        val playPath: String,
        val guideId: Long,
        val turnId: Long?,
        val isFirstClip: Boolean,
        val clipPath: String,
        val chapterIndex: Int,
        val requestSummary: String,
    )

    /**
     * Returns the path of the playlist it marked complete, or null when no playlist exists yet. It
     * first tries the file named after the resolved guide id. Failing that, it tries the turn's
     * stored audio path, if that is a playlist path.
     */
    suspend fun markComplete(localTripId: Long, serverMessageId: Long): String? = mutex.withLock {
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        val guideId = resolveGuideIdLocked(localTripId, serverMessageId)
        val guidesDir = File(context.filesDir, "guides")
        val playlistFile = File(guidesDir, "guide_$guideId.playlist.json")
        val existing = GuideAudioPlaylist.read(playlistFile)
        if (existing != null) {
            val done = existing.copy(complete = true)
            GuideAudioPlaylist.write(guidesDir, done)
            log.ui("chapter_playlist_complete", "messageId=$serverMessageId guideId=$guideId")
            return@withLock playlistFile.absolutePath
        }
        val playPath = turn?.audioPath
        if (playPath.isNullOrBlank() || !GuideAudioPlaylist.isPlaylistPath(playPath)) {
            log.ui(
                "chapter_playlist_complete_pending",
                "messageId=$serverMessageId guideId=$guideId",
            )
            return@withLock null
        }
        val path = File(playPath)
        val fallback = GuideAudioPlaylist.read(path)
            ?: return@withLock null.also {
                log.ui(
                    "chapter_playlist_complete_pending",
                    "messageId=$serverMessageId guideId=$guideId path=$playPath",
                )
            }
        val done = fallback.copy(complete = true)
        /**
         * Rewrites the playlist in the directory that holds the turn's playlist, falling back to
         * guidesDir when the path has no parent.
         */
        val written = GuideAudioPlaylist.write(path.parentFile ?: guidesDir, done)
        log.ui("chapter_playlist_complete", "messageId=$serverMessageId guideId=${fallback.guideId} via=turnPath")
        written.absolutePath
    }

    /**
     * Resolution order: a guide matched by server message id, then a guide linked to the turn,
     * then SYNTHETIC_GUIDE_BASE plus the message id.
     */
    private suspend fun resolveGuideIdLocked(localTripId: Long, serverMessageId: Long): Long {
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        return tripRepository.getGuideByServerMessageId(localTripId, serverMessageId)?.id
            ?: turn?.let { resolveGuideFallback(localTripId, it.id)?.id }
            ?: (SYNTHETIC_GUIDE_BASE + serverMessageId)
    }

    /**
     * Picks the first guide in the trip whose conversationTurnId equals the turn, or null if none
     * does.
     */
    private suspend fun resolveGuideFallback(localTripId: Long, turnId: Long): GuideEntity? {
        return tripRepository.getGuides(localTripId).firstOrNull { it.conversationTurnId == turnId }
    }

    /**
     * Keeps only regular files named guide_<id>_c<n>.mp3 that are at least MIN_BYTES long, and
     * probes each one's duration on every call. Names such as c03 and c3 both parse to 3, so the
     * later one listed overwrites the earlier.
     */
    private fun scanChapterFiles(guidesDir: File, guideId: Long): Map<Int, ChapterFile> {
        val prefix = "guide_${guideId}_c"
        val out = linkedMapOf<Int, ChapterFile>()
        guidesDir.listFiles()?.forEach { f ->
            if (!f.isFile || !f.name.startsWith(prefix) || !f.name.endsWith(".mp3")) return@forEach
            val idx = chapterIndexFromFileName(f.name, guideId) ?: return@forEach
            if (f.length() < MIN_BYTES) return@forEach
            val durationMs = AudioFileDuration.durationMs(f.absolutePath) ?: 0L
            out[idx] = ChapterFile(
                path = f.absolutePath,
                durationMs = durationMs,
                title = "",
            )
        }
        return out
    }

    /**
     * Maps prior titles to chapter indexes parsed from the clip file names. Clips whose names
     * don't parse for this guide id fall back to their list position. Blank titles are skipped.
     */
    private fun titlesByChapterIndex(prior: GuideAudioPlaylist?, guideId: Long): Map<Int, String> {
        if (prior == null) return emptyMap()
        val titles = linkedMapOf<Int, String>()
        prior.clips.forEachIndexed { listIndex, clipPath ->
            val title = prior.titles.getOrNull(listIndex)?.trim().orEmpty()
            if (title.isBlank()) return@forEachIndexed
            chapterIndexFromPath(clipPath, guideId)?.let { titles[it] = title } ?: run {
                titles[listIndex] = title
            }
        }
        return titles
    }

    private fun chapterIndexFromPath(path: String, guideId: Long): Int? {
        val name = File(path).name
        return chapterIndexFromFileName(name, guideId)
    }

    /**
     * Example: for guide 7, "guide_7_c12.mp3" gives 12 and "guide_7_cx.mp3" gives null.
     */
    private fun chapterIndexFromFileName(name: String, guideId: Long): Int? {
        val prefix = "guide_${guideId}_c"
        if (!name.startsWith(prefix) || !name.endsWith(".mp3")) return null
        return name.removePrefix(prefix).removeSuffix(".mp3").toIntOrNull()
    }

    companion object {
        /**
         * Files shorter than this are treated as missing or incomplete, both when reusing and when
         * scanning chapters.
         */
        private const val MIN_BYTES = 512L
        private const val SYNTHETIC_GUIDE_BASE = 8_000_000_000_000L
    }

    /**
     * One chapter found on disk. title is empty until it is filled from the prior playlist or from
     * the request.
     */
    private data class ChapterFile(
        val path: String,
        val durationMs: Long,
        val title: String,
    )
}
