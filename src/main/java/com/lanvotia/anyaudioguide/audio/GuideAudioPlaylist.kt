package com.lanvotia.anyaudioguide.audio

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A single-guide audio playlist: multiple mp3 clips that are played in order,
 * with a short silence between them.
 */
@Serializable
data class GuideAudioPlaylist(
    val guideId: Long,
    /** Absolute mp3 paths, in playback order. */
    val clips: List<String> = emptyList(),
    /** Per-clip duration (ms), parallel to [clips]. */
    val durationsMs: List<Long> = emptyList(),
    /** Per-clip titles, parallel to [clips]. */
    val titles: List<String> = emptyList(),
    /** False while the playlist is still partial. */
    val complete: Boolean = true,
    /**
     * When true, [deleteAllForGuide] removes only this playlist JSON and leaves clips + legacy
     * single mp3 intact.
     */
    val retainClips: Boolean = false,
) {
    /** Path of this guide's playlist file inside [guidesDir]. */
    fun playlistFile(guidesDir: File): File = File(guidesDir, "guide_${guideId}$PLAYLIST_SUFFIX")

    /** Per-clip mp3 file path. */
    fun clipFile(guidesDir: File, index: Int): File =
        File(guidesDir, "guide_${guideId}_c$index.mp3")

    companion object {
        /** Appended (instead of `.mp3`) to a guide playlist filename. */
        const val PLAYLIST_SUFFIX = ".playlist.json"

        /** Silence inserted between a guide's clips. */
        const val INTER_CLIP_SILENCE_MS = 1000L

        // Unknown keys are ignored so [read] still accepts files carrying extra fields.
        private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }

        /** Whether [path] names a multi-clip playlist (vs a single `.mp3`). */
        fun isPlaylistPath(path: String): Boolean = path.endsWith(PLAYLIST_SUFFIX, ignoreCase = true)

        /** Reads a playlist file, or null if it is absent or malformed. */
        fun read(file: File): GuideAudioPlaylist? = if (!file.exists()) null else
            runCatching { json.decodeFromString<GuideAudioPlaylist>(file.readText()) }.getOrNull()

        /**
         * Writes [playlist] to its playlist file. When [uniqueFile] is false (the default) this
         * overwrites any prior file. When true a fresh, nanosecond-unique filename is used instead.
         */
        fun write(guidesDir: File, playlist: GuideAudioPlaylist, uniqueFile: Boolean = false): File {
            // The directory is created first so writeText does not fail on a missing parent.
            guidesDir.mkdirs()
            val file = if (uniqueFile) {
                // This name never equals the one [deleteAllForGuide] builds, but [isPlaylistPath]
                // still accepts it.
                File(guidesDir, "guide_${playlist.guideId}_${System.nanoTime()}$PLAYLIST_SUFFIX")
            } else {
                playlist.playlistFile(guidesDir)
            }
            file.writeText(json.encodeToString(playlist))
            return file
        }

        /**
         * Deletes a guide's playlist, its clips, AND any legacy single-file output
         * (`guide_<id>.mp3`). Safe to call in every case — a single-output guide simply
         * has no playlist file, so the playlist/clip matches find nothing.
         */
        fun deleteAllForGuide(guidesDir: File, guideId: Long) {
            val playlistFile = File(guidesDir, "guide_$guideId$PLAYLIST_SUFFIX")
            // An absent or malformed file gives null here, so this falls through to the legacy and
            // clip sweep.
            val playlist = read(playlistFile)
            // Clips of a playlist marked retainClips are left in place.
            if (playlist == null || !playlist.retainClips) {
                playlist?.clips.orEmpty().forEach { File(it).delete() }
            }
            playlistFile.delete()
            // A retained playlist also keeps the legacy `.mp3` and the clip files on disk.
            if (playlist?.retainClips == true) return
            File(guidesDir, "guide_$guideId.mp3").delete()
            // The sweep catches clip files the playlist did not list. The `_c` suffix keeps guide
            // 1 from matching `guide_12_c0.mp3`. If the directory is missing, `listFiles` returns
            // null and nothing is swept.
            guidesDir.listFiles()
                ?.filter { it.name.startsWith("guide_${guideId}_c") && it.name.endsWith(".mp3") }
                ?.forEach { it.delete() }
        }

        /**
         * Deletes whatever bytes [path] points at. For a playlist path this removes the playlist
         * file and, unless it retains its clips, every clip it references AND its `guide_<id>.mp3`
         * sibling. Safe for a single-`.mp3` path.
         */
        fun deleteAtPath(path: String) {
            val file = File(path)
            if (isPlaylistPath(path)) {
                val playlist = read(file)
                // A malformed playlist reads as null, so it is deleted without touching any clip,
                // since its clip list is unknown.
                if (playlist == null || !playlist.retainClips) {
                    playlist?.clips.orEmpty().forEach { File(it).delete() }
                }
                file.delete()
                if (playlist != null && !playlist.retainClips) {
                    // This reads the canonical `guide_<id>.playlist.json`, not [file], so a
                    // uniquely named playlist also removes the guide's canonical playlist, legacy
                    // mp3 and swept clips.
                    file.parentFile?.let { deleteAllForGuide(it, playlist.guideId) }
                }
            } else {
                file.delete()
            }
        }
    }
}
