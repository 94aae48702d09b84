/*
 * Handles an account's trash folders for guide media and brings those files back into use.
 * restoreUserMedia walks each user trash folder under the `pending_delete` roots of files and
 * cache. It gathers guide-to-server-message mappings from each folder's JSON index and merges the
 * other contents back into the matching live root. It then renames restored clips to names keyed
 * by server message id. Later, adoptClipsForGuide claims those clips, or an orphan playlist with
 * matching titles, for a new local guide id and writes its playlist. deleteStagedMessageClips
 * removes message-keyed clips by id.
 */
package com.lanvotia.anyaudioguide.data.local

import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/** Pending-delete media of an account; trash folder names are `{userId}_{stampMs}`. */
object PendingAccountMedia {

    const val INDEX_FILE = "guides_index.json"

    /**
     * ignoreUnknownKeys lets an index carrying extra keys still decode, and encodeDefaults makes
     * an empty index still write its `entries` list.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    data class GuideMediaIndex(
        val entries: List<GuideMediaIndexEntry> = emptyList(),
    )

    @Serializable
    data class GuideMediaIndexEntry(
        val guideId: Long,
        val serverMessageId: Long,
    )

    fun trashDirName(userId: Long, stampMs: Long): String = "${userId}_$stampMs"

    /**
     * Keeps folders named `{userId}_` plus a number and orders them by that number, largest first.
     * For user 7, `7_1700` passes, while `7_abc` and `77_5` fail the prefix or number check.
     */
    fun listUserTrashDirs(pendingRoot: File, userId: Long): List<File> {
        if (!pendingRoot.isDirectory) return emptyList()
        val prefix = "${userId}_"
        return pendingRoot.listFiles()
            ?.filter { dir ->
                dir.isDirectory &&
                    dir.name.startsWith(prefix) &&
                    dir.name.removePrefix(prefix).toLongOrNull() != null
            }
            ?.sortedByDescending { dir ->
                dir.name.substringAfterLast('_').toLongOrNull() ?: 0L
            }
            ?: emptyList()
    }

    fun writeIndex(trashRoot: File, index: GuideMediaIndex) {
        trashRoot.mkdirs()
        File(trashRoot, INDEX_FILE).writeText(json.encodeToString(index))
    }

    /**
     * Returns null both when the index is missing and when its JSON cannot be decoded, so callers
     * treat the two alike.
     */
    fun readIndex(trashRoot: File): GuideMediaIndex? {
        val file = File(trashRoot, INDEX_FILE)
        if (!file.isFile) return null
        return runCatching { json.decodeFromString<GuideMediaIndex>(file.readText()) }.getOrNull()
    }

    /**
     * Moves all pending-delete media for [userId] back into live storage and returns
     * guide→message mappings.
     */
    fun restoreUserMedia(filesDir: File, cacheDir: File, userId: Long): GuideMediaIndex {
        val entries = mutableListOf<GuideMediaIndexEntry>()
        // Deduplicates by guideId. Folders are visited largest stamp first within each root, and
        // the files root before the cache root, so the first mapping met for a guide wins. Entries
        // whose serverMessageId is not positive are dropped.
        val seen = HashSet<Long>()
        val sources = listOf(
            File(filesDir, "pending_delete") to filesDir,
            File(cacheDir, "pending_delete") to cacheDir,
        )
        for ((pendingRoot, liveRoot) in sources) {
            for (trash in listUserTrashDirs(pendingRoot, userId)) {
                readIndex(trash)?.entries?.forEach { entry ->
                    if (entry.serverMessageId > 0 && seen.add(entry.guideId)) {
                        entries.add(entry)
                    }
                }
                // The index is skipped here so it never lands in live storage. deleteRecursively
                // below removes it together with the emptied folder.
                trash.listFiles()?.forEach { child ->
                    if (child.name == INDEX_FILE) return@forEach
                    mergeInto(child, File(liveRoot, child.name))
                }
                trash.deleteRecursively()
            }
        }
        val index = GuideMediaIndex(entries)
        val guidesDir = File(filesDir, "guides")
        // Renaming is done only when at least one mapping was kept, since it works purely from the
        // mappings.
        if (guidesDir.isDirectory && index.entries.isNotEmpty()) {
            stageClipsByServerMessageId(guidesDir, index)
        }
        return index
    }

    /**
     * After restore, rename plain `guide_{localId}_cN.mp3` files into stable
     * `msg_{serverMessageId}_cN.mp3` slots.
     */
    fun stageClipsByServerMessageId(guidesDir: File, index: GuideMediaIndex) {
        // Example: mapping guide 12 to message 900 turns `guide_12_c3.mp3` into `msg_900_c3.mp3`.
        // `guide_123_c0.mp3` is untouched, because its name does not start with `guide_12_c`.
        for (mapping in index.entries) {
            if (mapping.serverMessageId <= 0L) continue
            val prefix = "guide_${mapping.guideId}_c"
            guidesDir.listFiles()?.forEach { file ->
                if (!file.isFile || !file.name.startsWith(prefix) || !file.name.endsWith(".mp3")) return@forEach
                val chapterIndex = file.name.removePrefix(prefix).removeSuffix(".mp3").toIntOrNull() ?: return@forEach
                moveFile(file, messageClipFile(guidesDir, mapping.serverMessageId, chapterIndex))
            }
            // The old playlist is removed because its clip paths no longer exist after the
            // renames.
            File(guidesDir, "guide_${mapping.guideId}.playlist.json").delete()
        }
    }

    fun messageClipFile(guidesDir: File, serverMessageId: Long, index: Int): File =
        File(guidesDir, "msg_${serverMessageId}_c$index.mp3")

    /**
     * Looks for staged `msg_{serverMessageId}_cN` clips or an orphan `guide_*.playlist.json` with the
     * same chapter titles, and adopts them to `guide_{newGuideId}_cN`. Returns the written playlist,
     * or null when no clip for chapter 0 was found.
     */
    fun adoptClipsForGuide(
        guidesDir: File,
        newGuideId: Long,
        serverMessageId: Long,
        chapterTitles: List<String>,
    ): File? {
        guidesDir.mkdirs()
        val indexed = mutableMapOf<Int, File>()

        // Clips shorter than MIN_CLIP_BYTES are ignored. putIfAbsent keeps the first file found
        // for each chapter.
        fun consider(file: File, chapterIndex: Int) {
            if (!file.isFile || file.length() < MIN_CLIP_BYTES) return
            indexed.putIfAbsent(chapterIndex, file)
        }

        // 1) Clips staged by server message id.
        guidesDir.listFiles()?.forEach { file ->
            messageClipIndex(file.name, serverMessageId)?.let { chapterIndex ->
                consider(file, chapterIndex)
            }
        }

        // 2) Orphan playlist: same title set but different local guide id.
        if (indexed.isEmpty()) {
            val orphan = findOrphanPlaylist(guidesDir, newGuideId, chapterTitles)
            if (orphan != null) {
                orphan.clips.forEachIndexed { chapterIndex, path ->
                    val file = File(path)
                    // The chapter number comes from the clip's own file name when it follows the
                    // orphan's naming, and otherwise from its position in the playlist.
                    val parsed = chapterIndexFromGuideName(file.name, orphan.guideId) ?: chapterIndex
                    consider(file, parsed)
                }
                // The orphan playlist is deleted once its clips have been considered, even if none
                // of them passed.
                File(guidesDir, "guide_${orphan.guideId}.playlist.json").delete()
            }
        }

        // Only the gap-free run from chapter 0 is adopted. Keys {0, 1, 3} give lastContiguous 1,
        // so chapter 3 is left where it is.
        if (0 !in indexed) return null
        // Last index of the gap-free run starting at chapter 0.
        val maxIndex = indexed.keys.max()
        var lastContiguous = -1
        for (i in 0..maxIndex) {
            if (i !in indexed) break
            lastContiguous = i
        }
        if (lastContiguous < 0) return null

        val clips = ArrayList<File>(lastContiguous + 1)
        val durations = ArrayList<Long>(lastContiguous + 1)
        val titles = ArrayList<String>(lastContiguous + 1)
        for (i in 0..lastContiguous) {
            val src = indexed.getValue(i)
            val dest = File(guidesDir, "guide_${newGuideId}_c$i.mp3")
            // Paths are compared canonically so a clip already at its target name is not moved
            // onto itself.
            if (src.canonicalPath != dest.canonicalPath) {
                moveFile(src, dest)
            }
            clips.add(dest)
            // A clip whose duration cannot be read is recorded as 0 ms.
            durations.add(AudioFileDuration.durationMs(dest.absolutePath) ?: 0L)
            // Missing or blank titles fall back to "Part".
            titles.add(chapterTitles.getOrNull(i)?.trim()?.ifEmpty { null } ?: "Part")
        }
        return GuideAudioPlaylist.write(
            guidesDir,
            GuideAudioPlaylist(
                guideId = newGuideId,
                clips = clips.map { it.absolutePath },
                durationsMs = durations,
                titles = titles,
                complete = true,
            ),
        )
    }

    /**
     * Minimum file length, in bytes, for a file to count as a usable clip during adoption.
     */
    const val MIN_CLIP_BYTES = 512L

    /**
     * Removes every `msg_{serverMessageId}_cN.mp3` file for the id, whatever N is.
     */
    fun deleteStagedMessageClips(guidesDir: File, serverMessageId: Long) {
        val prefix = "msg_${serverMessageId}_c"
        guidesDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".mp3")) {
                file.delete()
            }
        }
    }

    private fun messageClipIndex(name: String, serverMessageId: Long): Int? {
        val prefix = "msg_${serverMessageId}_c"
        if (!name.startsWith(prefix) || !name.endsWith(".mp3")) return null
        return name.removePrefix(prefix).removeSuffix(".mp3").toIntOrNull()
    }

    private fun chapterIndexFromGuideName(name: String, guideId: Long): Int? {
        val prefix = "guide_${guideId}_c"
        if (!name.startsWith(prefix) || !name.endsWith(".mp3")) return null
        return name.removePrefix(prefix).removeSuffix(".mp3").toIntOrNull()
    }

    private fun findOrphanPlaylist(
        guidesDir: File,
        newGuideId: Long,
        chapterTitles: List<String>,
    ): GuideAudioPlaylist? {
        // Titles are trimmed, lowercased and stripped of blanks. The match is order-sensitive list
        // equality, and fewer than two remaining titles never matches.
        val wanted = normalizeTitles(chapterTitles)
        if (wanted.size < 2) return null
        // Unreadable playlists are dropped by mapNotNull. The guide's own playlist is excluded by
        // its id.
        return guidesDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".playlist.json") }
            ?.mapNotNull(GuideAudioPlaylist::read)
            ?.firstOrNull { playlist ->
                playlist.guideId != newGuideId &&
                    normalizeTitles(playlist.titles) == wanted
            }
    }

    private fun normalizeTitles(titles: List<String>): List<String> =
        titles.map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /**
     * Directories are merged child by child before the source tree is removed. For a file, an
     * existing live file wins and the trash copy is discarded. If rename fails, the file is copied
     * and then deleted.
     */
    private fun mergeInto(src: File, dest: File) {
        if (!src.exists()) return
        if (src.isDirectory) {
            dest.mkdirs()
            src.listFiles()?.forEach { child -> mergeInto(child, File(dest, child.name)) }
            src.deleteRecursively()
            return
        }
        dest.parentFile?.mkdirs()
        if (!dest.exists()) {
            if (!src.renameTo(dest)) {
                src.copyTo(dest)
                src.delete()
            }
        } else {
            src.delete()
        }
    }

    /**
     * Unlike mergeInto, an existing destination is replaced, and rename falls back to an
     * overwriting copy followed by deleting the source.
     */
    private fun moveFile(src: File, dest: File) {
        if (!src.exists() || src.canonicalPath == dest.canonicalPath) return
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()
        if (!src.renameTo(dest)) {
            src.copyTo(dest, overwrite = true)
            src.delete()
        }
    }
}
