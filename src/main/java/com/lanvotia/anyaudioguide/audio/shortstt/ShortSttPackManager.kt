/*
 * Keeps speech-to-text model packs in a "short_stt" folder under the app's files directory. It
 * unpacks a bundled English pack from an asset zip, downloads other languages' packs listed in a
 * server manifest, and deletes inactive packs some time after they were marked. Each public
 * suspend entry point takes one Mutex, switches to the IO dispatcher, purges stale marked packs,
 * and then resolves a pack through the private Locked helpers. Ready packs carry hidden marker
 * files: one lists their languages and one holds the time they were marked for deletion. New pack
 * contents are built in a hidden staging directory and renamed into place only on success.
 */
package com.lanvotia.anyaudioguide.audio.shortstt

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bound as a singleton, so the single mutex below serializes pack work across every caller that
 * injects this manager.
 */
@Singleton
class ShortSttPackManager @Inject constructor(
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
    @ApplicationContext private val context: Context,
) {
    /**
     * Held by the three public suspend methods. Helpers ending in Locked assume it is already
     * held. The Mutex is not reentrant, so those helpers must never call the public methods.
     */
    private val mutex = Mutex()

    fun cacheRoot(): File = File(context.filesDir, "short_stt")

    /**
     * The pack id is used directly as the directory name, so manifest ids and the bundled id map
     * one to one onto folders.
     */
    fun packDir(packId: String): File = File(cacheRoot(), packId)

    /**
     * Checks only that each listed file exists and is larger than 1000 bytes; contents are not
     * hashed, and map keys are ignored. An empty map yields true as soon as the directory exists,
     * because all() on no elements is true.
     */
    fun isPackReady(packId: String, files: Map<String, String>): Boolean {
        val dir = packDir(packId)
        if (!dir.isDirectory) return false
        return files.values.all { name ->
            val f = File(dir, name)
            f.isFile && f.length() > 1000L
        }
    }

    /** Seeds the bundled English pack from assets if it is not on disk yet. */
    suspend fun ensureBundledEnglishSeeded(): PackEnsureResult = mutex.withLock {
        // Seeding passes markOthersPending = false, so a startup seed leaves other packs' deletion
        // markers exactly as they were.
        withContext(Dispatchers.IO) {
            purgeStalePendingLocked()
            seedBundledEnglishLocked(markOthersPending = false)
        }
    }

    /**
     * Makes the pack for [languageCode] the active one, downloading it from the server when needed.
     * All other packs are marked for delayed deletion.
     */
    suspend fun onGuideLanguageChanged(
        languageCode: String,
        onDownloadProgress: ((bytesReceived: Long, totalBytes: Long) -> Unit)? = null,
    ): PackEnsureResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            purgeStalePendingLocked()
            // A blank code falls back to English, so an empty setting resolves to the bundled
            // pack.
            val lang = languageCode.ifBlank { "en" }
            if (lang == "en") {
                return@withContext seedBundledEnglishLocked(markOthersPending = true)
            }
            // English is marked before the network work starts, so it stays marked even if the
            // manifest fetch or download fails and no other pack becomes active.
            markPackPendingDelete(BUNDLED_EN_PACK.id)
            downloadLocked(lang, onDownloadProgress)
        }
    }

    /** Resolve pack for [languageCode] only if already on disk (no network). */
    suspend fun requireReadyPack(languageCode: String): PackEnsureResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            purgeStalePendingLocked()
            // Resolves from disk only, with no network call, so this suits offline use.
            localReadyLocked(languageCode)
        }
    }

    /**
     * For English it seeds the bundled pack. For any other language it scans the pack folders and
     * returns the first one whose language marker contains the code and whose model files are
     * present. This clears only that pack's deletion marker; other packs are left unmarked or
     * marked as they are.
     */
    private fun localReadyLocked(languageCode: String): PackEnsureResult {
        val lang = languageCode.ifBlank { "en" }
        if (lang == "en") return seedBundledEnglishLocked(markOthersPending = false)

        val root = cacheRoot()
        if (!root.isDirectory) {
            return PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_not_installed))
        }
        // Hidden names such as the ".<id>.partial" staging folders are skipped. Sorting by name
        // makes the choice repeatable when two packs list the same language.
        for (dir in root.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }.orEmpty().sortedBy { it.name }) {
            val langs = readPackLanguages(dir)
            if (lang in langs) {
                // A folder that lists the language but lacks model files is skipped, and the
                // search goes on.
                val pack = packFromDir(dir, langs) ?: continue
                clearPendingDelete(dir.name)
                return PackEnsureResult.Ready(pack)
            }
        }
        return PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_not_installed))
    }

    /**
     * Rebuilds pack metadata from a folder's contents by matching substrings of file names, and
     * takes the first match in listFiles order. The url and sha256 fields are empty because no
     * download follows. The bytes field sums every file, marker files included.
     */
    private fun packFromDir(dir: File, languages: List<String>): ShortSttPack? {
        val onnx = dir.listFiles()?.firstOrNull { it.name.contains("encoder") && it.length() > 1000L }
        val decoder = dir.listFiles()?.firstOrNull { it.name.contains("decoder") && it.length() > 1000L }
        val tokens = dir.listFiles()?.firstOrNull { it.name.contains("tokens") && it.length() > 100L }
        if (onnx == null || decoder == null || tokens == null) return null
        val files = mapOf(
            "encoder" to onnx.name,
            "decoder" to decoder.name,
            "tokens" to tokens.name,
        )
        val totalBytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        return ShortSttPack(
            id = dir.name,
            model_type = "whisper",
            url = "",
            sha256 = "",
            bytes = totalBytes,
            files = files,
            languages = languages,
        )
    }

    /**
     * Example: a marker reading " DE, fr ,," yields ["de", "fr"]. A folder without the marker
     * yields an empty list, so localReadyLocked never picks it.
     */
    private fun readPackLanguages(dir: File): List<String> {
        val marker = File(dir, LANG_MARKER)
        if (!marker.isFile) return emptyList()
        return marker.readText().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    }

    private fun writePackLanguages(packId: String, languages: List<String>) {
        val dir = packDir(packId)
        if (!dir.isDirectory) return
        // Written only after a pack passes isPackReady, so the marker is how localReadyLocked
        // later finds packs for offline use.
        File(dir, LANG_MARKER).writeText(languages.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.joinToString(","))
    }

    private suspend fun downloadLocked(
        languageCode: String,
        onDownloadProgress: ((bytesReceived: Long, totalBytes: Long) -> Unit)? = null,
    ): PackEnsureResult {
        val lang = languageCode.ifBlank { "en" }
        if (lang == "en") return seedBundledEnglishLocked(markOthersPending = true)
        // Uses the cached sign-in flag, so no network call is made when it is false.
        if (!auth.signedInCached.value) {
            log.pipeline(null, "short_stt_pack", "not_signed_in")
            return PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_sign_in_required))
        }
        val apiRoot = auth.apiRoot()
        // Any failure while fetching or parsing the manifest is reported as offline and
        // unavailable.
        val manifest = runCatching {
            authorizedHttp.get("${apiRoot}v1/short-stt/manifest.json").body<ShortSttManifest>()
        }.getOrElse { ex ->
            log.pipeline(null, "short_stt_pack", "manifest_fail ${ex.message}")
            return PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_unavailable_offline))
        }
        // The manifest maps a language code to a pack id, and that id is then looked up in the
        // manifest's pack list.
        val packId = manifest.language_to_pack[lang]
            ?: return PackEnsureResult.Unavailable(
                context.getString(R.string.stt_pack_no_language, lang),
            )
        val pack = manifest.packs.find { it.id == packId }
            ?: return PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_missing_manifest))

        // Other packs are marked only after the target pack is known. The active pack's own marker
        // is cleared here so the purge cannot remove it.
        markAllOtherPacksPending(keepActiveId = packId)

        // A pack already on disk is reused without downloading. Its language marker is refreshed
        // from the manifest, or set to [lang] if the manifest lists no languages.
        if (isPackReady(packId, pack.files)) {
            clearPendingDelete(packId)
            writePackLanguages(packId, pack.languages.ifEmpty { listOf(lang) })
            return PackEnsureResult.Ready(pack)
        }

        log.pipeline(null, "short_stt_pack", "download_start id=$packId bytes=${pack.bytes}")
        val ok = downloadAndExtract(apiRoot, pack, onDownloadProgress)
        // Checked again after extraction, because an archive can extract cleanly and still lack a
        // file listed in pack.files.
        return if (ok && isPackReady(packId, pack.files)) {
            clearPendingDelete(packId)
            writePackLanguages(packId, pack.languages.ifEmpty { listOf(lang) })
            log.pipeline(null, "short_stt_pack", "download_ok id=$packId")
            PackEnsureResult.Ready(pack)
        } else {
            PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_download_failed))
        }
    }

    /**
     * With markOthersPending true, every other pack is marked first, so switching to English
     * starts the grace period for the packs left behind.
     */
    private fun seedBundledEnglishLocked(markOthersPending: Boolean): PackEnsureResult {
        if (markOthersPending) {
            markAllOtherPacksPending(keepActiveId = BUNDLED_EN_PACK.id)
        }
        if (isPackReady(BUNDLED_EN_PACK.id, BUNDLED_EN_PACK.files)) {
            clearPendingDelete(BUNDLED_EN_PACK.id)
            writePackLanguages(BUNDLED_EN_PACK.id, listOf("en"))
            return PackEnsureResult.Ready(BUNDLED_EN_PACK)
        }
        log.pipeline(null, "short_stt_pack", "seed_bundled_en_start")
        // Any exception, such as a missing asset or a disk error, is logged and treated as a
        // failed seed.
        val ok = runCatching { extractBundledEnglishFromAssets() }
            .onFailure { log.pipeline(null, "short_stt_pack", "seed_bundled_en_fail ${it.message}") }
            .getOrDefault(false)
        return if (ok && isPackReady(BUNDLED_EN_PACK.id, BUNDLED_EN_PACK.files)) {
            clearPendingDelete(BUNDLED_EN_PACK.id)
            writePackLanguages(BUNDLED_EN_PACK.id, listOf("en"))
            log.pipeline(null, "short_stt_pack", "seed_bundled_en_ok")
            PackEnsureResult.Ready(BUNDLED_EN_PACK)
        } else {
            PackEnsureResult.Unavailable(context.getString(R.string.stt_pack_english_missing))
        }
    }

    private fun extractBundledEnglishFromAssets(): Boolean {
        val destDir = packDir(BUNDLED_EN_PACK.id)
        // Extracted into a hidden staging directory and moved into destDir only when complete, as
        // in downloadAndExtract, so an interrupted seed never leaves a partial pack in destDir.
        val stagingDir = File(cacheRoot(), ".${BUNDLED_EN_PACK.id}.partial")
        // Removes a staging folder left by an earlier interrupted run before extraction starts.
        stagingDir.deleteRecursively()
        stagingDir.mkdirs()
        context.assets.open(BUNDLED_EN_ASSET).use { input ->
            ZipInputStream(input).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Entries are flattened the same way as in extractZip, and the
                        // canonical-path check below skips names that escape stagingDir.
                        val name = entry.name.substringAfterLast('/')
                        if (name.isNotBlank()) {
                            val out = File(stagingDir, name)
                            if (!out.canonicalPath.startsWith(stagingDir.canonicalPath)) {
                                zipIn.closeEntry()
                            } else {
                                out.outputStream().use { zipIn.copyTo(it) }
                                zipIn.closeEntry()
                            }
                        }
                    }
                    entry = zipIn.nextEntry
                }
            }
        }
        // deleteRecursively also returns true when destDir does not exist. The rename runs only
        // after the old folder has gone.
        return destDir.deleteRecursively() && stagingDir.renameTo(destDir)
    }

    /**
     * The timestamp is written only when no marker exists, so marking a pack again keeps the
     * original time and does not restart its grace period.
     */
    private fun markPackPendingDelete(packId: String) {
        val dir = packDir(packId)
        if (!dir.isDirectory) return
        val marker = File(dir, PENDING_DELETE_MARKER)
        if (!marker.exists()) {
            marker.writeText(System.currentTimeMillis().toString())
            log.pipeline(null, "short_stt_pack", "pending_delete id=$packId")
        }
    }

    private fun markAllOtherPacksPending(keepActiveId: String) {
        val root = cacheRoot()
        if (!root.isDirectory) return
        // No hidden-name filter is applied here, so leftover staging folders are marked too and
        // later purged like packs.
        root.listFiles()?.forEach { child ->
            if (!child.isDirectory || child.name == keepActiveId) return@forEach
            markPackPendingDelete(child.name)
        }
        clearPendingDelete(keepActiveId)
    }

    private fun clearPendingDelete(packId: String) {
        val marker = File(packDir(packId), PENDING_DELETE_MARKER)
        if (marker.exists()) {
            marker.delete()
            log.pipeline(null, "short_stt_pack", "pending_delete_cleared id=$packId")
        }
    }

    /**
     * Deletes each folder whose marker time is at or before now minus 14 days. Example: a pack
     * marked at time T is removed by the first locked call after T + 1,209,600,000 ms. A marker
     * that cannot be parsed counts as time 0 and is purged on the next call.
     */
    private fun purgeStalePendingLocked() {
        val root = cacheRoot()
        if (!root.isDirectory) return
        val cutoff = System.currentTimeMillis() - PENDING_DELETE_MAX_AGE_MS
        root.listFiles()?.forEach { child ->
            if (!child.isDirectory) return@forEach
            val marker = File(child, PENDING_DELETE_MARKER)
            if (!marker.isFile) return@forEach
            val scheduled = marker.readText().trim().toLongOrNull() ?: 0L
            if (scheduled > cutoff) return@forEach
            child.deleteRecursively()
            // Also removes a leftover download archive with the same id.
            File(root, "${child.name}.zip").delete()
            log.pipeline(null, "short_stt_pack", "purged_stale_pack id=${child.name}")
        }
    }

    private suspend fun downloadAndExtract(
        apiRoot: String,
        pack: ShortSttPack,
        onDownloadProgress: ((bytesReceived: Long, totalBytes: Long) -> Unit)? = null,
    ): Boolean {
        val zipFile = File(cacheRoot(), "${pack.id}.zip")
        zipFile.parentFile?.mkdirs()
        // A leading slash in pack.url is dropped. Example: "/packs/de.zip" becomes
        // "<apiRoot>v1/short-stt/packs/de.zip".
        val url = "${apiRoot}v1/short-stt/${pack.url.trimStart('/')}"
        val response = runCatching { authorizedHttp.get(url) }.getOrElse { return false }
        if (!response.status.isSuccess()) return false
        val contentLength = response.contentLength()
        // The total used for progress is the response Content-Length when it is positive,
        // otherwise the manifest byte count, otherwise -1 for unknown.
        val totalHint = when {
            contentLength != null && contentLength > 0L -> contentLength
            pack.bytes > 0L -> pack.bytes
            else -> -1L
        }

        var written = 0L
        var lastReported = 0L
        runCatching {
            val channel = response.bodyAsChannel()
            val buffer = ByteArray(65536)
            FileOutputStream(zipFile).use { fileOut ->
                while (!channel.isClosedForRead) {
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    if (read < 0) break
                    if (read == 0) continue
                    fileOut.write(buffer, 0, read)
                    written += read
                    // Progress is reported about every 256 KiB, and once more when the byte count
                    // exactly reaches the expected total. The total passed is at least the bytes
                    // written, so progress never exceeds 100 percent; with an unknown total of -1,
                    // both values are equal.
                    if (onDownloadProgress != null &&
                        (written - lastReported >= DOWNLOAD_PROGRESS_STEP_BYTES || written == totalHint)
                    ) {
                        lastReported = written
                        onDownloadProgress(written, totalHint.coerceAtLeast(written))
                    }
                }
            }
            // A final report after the stream ends. When no total was known, the bytes written are
            // used as the total.
            onDownloadProgress?.invoke(written, totalHint.takeIf { it > 0L } ?: written)
        }.onFailure {
            // A failed transfer deletes the partial archive, so no stale zip is left behind for
            // the next attempt.
            zipFile.delete()
            return false
        }
        val digest = sha256File(zipFile)
        // The lowercase hex from sha256File is compared case-insensitively with the manifest hash.
        // On a mismatch the archive is deleted and nothing is extracted.
        if (!digest.equals(pack.sha256, ignoreCase = true)) {
            log.pipeline(null, "short_stt_pack", "sha_mismatch expected=${pack.sha256} got=$digest")
            zipFile.delete()
            return false
        }
        val destDir = packDir(pack.id)
        // Files are extracted into a hidden staging directory and moved into destDir only when
        // extraction finished, so an interrupted run never leaves a partial pack in destDir.
        val stagingDir = File(cacheRoot(), ".${pack.id}.partial")
        stagingDir.deleteRecursively()
        stagingDir.mkdirs()
        // Because && short-circuits, the existing pack folder is deleted only after extraction
        // into staging has succeeded.
        val extracted = runCatching { extractZip(zipFile, stagingDir) }.getOrDefault(false) &&
            destDir.deleteRecursively() && stagingDir.renameTo(destDir)
        if (!extracted) stagingDir.deleteRecursively()
        // The archive is removed whether extraction succeeded or not, because the unpacked folder
        // is all that is kept.
        zipFile.delete()
        return extracted
    }

    /**
     * Entries are flattened to their last path segment, so "model/tiny-encoder.int8.onnx" lands as
     * "tiny-encoder.int8.onnx". Entries sharing a name overwrite each other, and the last one
     * wins. Names whose canonical path falls outside destDir are skipped. Errors surface as
     * exceptions; a normal return is always true.
     */
    private fun extractZip(archive: File, destDir: File): Boolean {
        FileInputStream(archive).use { fis ->
            ZipInputStream(fis).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val name = entry.name.substringAfterLast('/')
                        if (name.isNotBlank()) {
                            val outFile = File(destDir, name)
                            if (!outFile.canonicalPath.startsWith(destDir.canonicalPath)) {
                                zipIn.closeEntry()
                            } else {
                                FileOutputStream(outFile).use { out -> zipIn.copyTo(out) }
                                zipIn.closeEntry()
                            }
                        }
                    }
                    entry = zipIn.nextEntry
                }
            }
        }
        return true
    }

    /**
     * Streams the file in 64 KiB reads and returns 64 lowercase hex characters, two for each of
     * the 32 digest bytes.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            var n: Int
            while (input.read(buf).also { n = it } > 0) digest.update(buf, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val BUNDLED_EN_PACK_ID = "en_bundled_v1"
        const val PENDING_DELETE_MARKER = ".pending_delete"
        private const val LANG_MARKER = ".languages"
        /** Drop inactive packs marked more than two weeks ago. */
        const val PENDING_DELETE_MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000
        /**
         * 256 × 1024 = 262,144 bytes between progress callbacks.
         */
        private const val DOWNLOAD_PROGRESS_STEP_BYTES = 256L * 1024L
        const val BUNDLED_EN_ASSET = "short_stt/en_bundled_v1.zip"

        /**
         * isPackReady checks the files map to decide whether English must be extracted from
         * BUNDLED_EN_ASSET into the folder named by this id.
         */
        val BUNDLED_EN_PACK = ShortSttPack(
            id = BUNDLED_EN_PACK_ID,
            model_type = "whisper",
            url = "",
            sha256 = "dc03085301a09a429051c76720b260da048e823bc76151bf79b370dbf77d2d31",
            bytes = 60_683_549L,
            files = mapOf(
                "encoder" to "tiny-encoder.int8.onnx",
                "decoder" to "tiny-decoder.int8.onnx",
                "tokens" to "tiny-tokens.txt",
            ),
            languages = listOf("en"),
        )
    }
}
