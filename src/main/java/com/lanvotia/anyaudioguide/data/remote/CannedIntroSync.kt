/*
 * Keeps an on-device cache of short pre-recorded clips under filesDir/canned_intros, split by
 * language and voice, and downloads them from the API. ensureVoice is the main entry point. Under
 * one mutex it checks a 24-hour cooldown, then syncVoiceLocked fetches the pack manifest, builds
 * the wanted clip list from the local scripts and skips or downloads each clip. For non-English
 * languages it falls back to the English clip. A clip counts as present only when its mp3 reaches
 * a minimum size and a .sha256 sidecar holds the expected text hash; a .txt sidecar keeps the
 * exact spoken line. A 503 answer makes the server "still generating", and that schedules up to
 * four delayed re-syncs on a background scope. downloadProgress reports progress while a sync
 * runs.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroScripts
import com.lanvotia.anyaudioguide.audio.TtsVoiceCatalog
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Picks how a pack's audio is refreshed from its local audio version and the remote one.
 */
internal fun packAudioRefresh(localVersion: Int?, remoteVersion: Int): PackAudioRefresh = when {
    // Checked first, so a remote version of zero or below always yields TextHash whatever is
    // stored locally; e.g. (null, 0) and (3, 0) both give TextHash.
    remoteVersion <= 0 -> PackAudioRefresh.TextHash
    // A positive remote version with nothing recorded locally, e.g. (null, 2), gives RecordOnly;
    // the sync keeps matching clips, and the version is written after a clean pass.
    localVersion == null -> PackAudioRefresh.RecordOnly
    // Any mismatch, including a lower remote number such as (3, 2), gives ReplaceCombo, which
    // makes syncVoiceLocked re-download every clip even when a local copy matches; (2, 2) falls
    // through to TextHash.
    localVersion != remoteVersion -> PackAudioRefresh.ReplaceCombo
    else -> PackAudioRefresh.TextHash
}

/**
 * A single app-wide instance, so the mutex, the cooldown map and the poll bookkeeping are shared
 * by all callers; those maps and sets are keyed by "lang|voice".
 */
@Singleton
class CannedIntroSync @Inject constructor(
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
    @ApplicationContext private val context: Context,
) {
    companion object {
        /**
         * SharedPreferences file holding, per "lang|voice" key, the time of the last full sync, so
         * the cooldown survives a process restart.
         */
        private const val COOLDOWN_PREFS = "canned_voice_pack_check"

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms; within this window a non-forced ensureVoice skips
         * the network if the local pack is complete.
         */
        private const val FULL_SYNC_COOLDOWN_MS = 24L * 60L * 60L * 1000L

        /**
         * Wait of 45 seconds before each re-sync while the server reports the pack as still
         * generating.
         */
        private const val PACK_POLL_DELAY_MS = 45_000L

        /**
         * Upper bound on chained re-syncs per key; a caller-started ensureVoice resets the count.
         */
        private const val MAX_PACK_POLLS = 4

        /**
         * Size floor for every kind except naturalpause; smaller cached files do not count, and
         * smaller downloads are deleted unless the manifest supplies an expected size.
         */
        const val MIN_BYTES = 12_000L

        /** Minimum clip size for the naturalpause kind. */
        const val MIN_BYTES_NATURAL_PAUSE = 3_500L

        /**
         * Example: "naturalpause" gives 3,500 and "toursetup" gives 12,000. Used both when
         * validating cached files and as the fallback floor for downloads.
         */
        fun minBytesForKind(kindKey: String): Long =
            if (kindKey == "naturalpause") MIN_BYTES_NATURAL_PAUSE else MIN_BYTES

        /**
         * These keys appear in file names and are matched against manifest kind fields; the when
         * has no else, so a new enum entry will not compile until it is mapped here.
         */
        fun kindKey(kind: CannedIntroKind): String = when (kind) {
            CannedIntroKind.TourSetup -> "toursetup"
            CannedIntroKind.TourStart -> "tourstart"
            CannedIntroKind.BudgetExhausted -> "budgetexhausted"
            CannedIntroKind.Offline -> "offline"
            CannedIntroKind.ClipWait -> "clipwait"
            CannedIntroKind.NaturalPause -> "naturalpause"
            CannedIntroKind.ClipWaitFailed -> "clipwaitfailed"
            CannedIntroKind.ClipWaitOffline -> "clipwaitoffline"
            CannedIntroKind.ClipWaitServerDown -> "clipwaitserverdown"
            CannedIntroKind.ServiceTrouble -> "servicetrouble"
            CannedIntroKind.ServiceTroubleRetry -> "servicetroubleretry"
            CannedIntroKind.SpotifyApprove -> "spotifyapprove"
        }

        /**
         * The kind is ignored, so identical text under two kinds yields the same expected hash.
         */
        fun expectedSha(kind: CannedIntroKind, text: String): String = sha256(text)

        /**
         * Returns 64 lowercase hex characters of SHA-256 over the UTF-8 bytes; %02x prints a Byte
         * as unsigned, so byte -1 becomes "ff".
         */
        fun sha256(text: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Serializes full syncs and single-clip downloads so two writers never touch the same mp3 or
     * sidecar at once; it is not reentrant, so code holding it must not call ensureVoice or
     * ensureClip.
     */
    private val mutex = Mutex()

    /**
     * Memory cache in front of the preferences file; entries are stored only for positive
     * timestamps.
     */
    private val lastFullSyncAtMs = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * The SupervisorJob keeps one failing poll from cancelling the others.
     */
    private val pollScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keys with a poll pending; Set.add returns false for a key already present, which allows at
     * most one pending poll per key.
     */
    private val pollScheduled = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Number of polls made in the current chain for each key.
     */
    private val pollAttempts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /**
     * Set by syncVoiceLocked and reset to null in ensureVoice's finally block.
     */
    private val _downloadProgress = MutableStateFlow<VoicePackDownloadProgress?>(null)

    /** Non-null only while [ensureVoice] is actively transferring. */
    val downloadProgress: StateFlow<VoicePackDownloadProgress?> = _downloadProgress.asStateFlow()

    /**
     * offlineFallback is true when the user is signed out or the manifest fetch fails. generating
     * is true when the manifest or any clip is not ready yet. The cooldown skip returns all zeros
     * with both flags false.
     */
    data class SyncResult(
        val voice: String,
        val downloaded: Int,
        val skipped: Int,
        val failed: Int,
        val offlineFallback: Boolean,
        val generating: Boolean = false,
    )

    /**
     * Layout is "<lang>/<voice>/<kind>_<index>" with .mp3, .sha256 and .txt files, plus
     * pack.version. Older English files sit at "<voice>/…" with no language folder.
     */
    fun cacheDir(): File = File(context.filesDir, "canned_intros")

    /**
     * The language is trimmed and lowercased, and blank becomes "en"; e.g. (" FR ", voice "onyx",
     * "toursetup", 0) maps to "fr/onyx/toursetup_0.mp3".
     */
    fun clipFile(voice: String, kindKey: String, index: Int, languageCode: String = "en"): File {
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        return File(cacheDir(), "$lang/$voice/${kindKey}_$index.mp3")
    }

    /**
     * This sidecar holds the hash of the text the clip was downloaded for, written by
     * downloadOneLocked, not a hash of the audio bytes.
     */
    fun shaFile(voice: String, kindKey: String, index: Int, languageCode: String = "en"): File {
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        return File(cacheDir(), "$lang/$voice/${kindKey}_$index.sha256")
    }

    fun sentenceFile(voice: String, kindKey: String, index: Int, languageCode: String = "en"): File {
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        return File(cacheDir(), "$lang/$voice/${kindKey}_$index.txt")
    }

    /** Exact spoken line for a canned clip, if one was stored. */
    fun readSpokenSentence(voice: String, kindKey: String, index: Int, languageCode: String = "en"): String? {
        val file = sentenceFile(voice, kindKey, index, languageCode)
        // A missing file or a blank file both give null.
        if (!file.isFile) return null
        return file.readText().trim().takeIf { it.isNotEmpty() }
    }

    fun writeSpokenSentence(voice: String, kindKey: String, index: Int, languageCode: String, text: String) {
        // Blank text returns before touching the file, so an existing sentence is never replaced
        // with an empty one.
        val sentence = text.trim().takeIf { it.isNotEmpty() } ?: return
        val file = sentenceFile(voice, kindKey, index, languageCode)
        // The language or voice folder may not exist yet.
        file.parentFile?.mkdirs()
        file.writeText(sentence)
    }

    /**
     * Holds the manifest version of the last pass that finished with no failures and nothing
     * pending.
     */
    fun packVersionFile(voice: String, languageCode: String): File {
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        return File(cacheDir(), "$lang/$voice/pack.version")
    }

    fun readPackVersion(voice: String, languageCode: String): Int? {
        val file = packVersionFile(voice, languageCode)
        if (!file.isFile) return null
        // Non-numeric, zero or negative content gives null, which packAudioRefresh treats as no
        // recorded version.
        return file.readText().trim().toIntOrNull()?.takeIf { it > 0 }
    }

    fun writePackVersion(voice: String, languageCode: String, version: Int) {
        // Non-positive versions are dropped, so an unversioned manifest never overwrites a stored
        // version.
        if (version <= 0) return
        val file = packVersionFile(voice, languageCode)
        file.parentFile?.mkdirs()
        file.writeText(version.toString())
    }

    /**
     * Ready if the sidecar matches the local script hash, or if the stored spoken sentence hashes
     * to the sidecar's value. That second case covers a clip fetched for manifest text that
     * differs from the local script.
     */
    fun clipReady(voice: String, kindKey: String, index: Int, scriptSha: String, languageCode: String = "en"): Boolean =
        hasLocalClip(voice, kindKey, index, scriptSha, languageCode) ||
            readSpokenSentence(voice, kindKey, index, languageCode)?.let { spoken ->
                hasLocalClip(voice, kindKey, index, sha256(spoken), languageCode)
            } == true

    /**
     * Writes the .txt only when the text hashes to expectedSha and that clip is already on disk,
     * so the stored sentence always describes audio that is present.
     */
    private fun rememberSpokenSentence(
        voice: String,
        kindKey: String,
        index: Int,
        languageCode: String,
        sentence: String?,
        expectedSha: String,
    ) {
        val spoken = sentence?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (!sha256(spoken).equals(expectedSha, ignoreCase = true)) return
        if (!hasLocalClip(voice, kindKey, index, expectedSha, languageCode)) return
        writeSpokenSentence(voice, kindKey, index, languageCode, spoken)
    }

    fun hasLocalClip(
        voice: String,
        kindKey: String,
        index: Int,
        expectedSha: String,
        languageCode: String = "en",
    ): Boolean {
        val mp3 = clipFile(voice, kindKey, index, languageCode)
        val shaPath = shaFile(voice, kindKey, index, languageCode)
        // A missing sidecar gives null and the clip fails. downloadOneLocked deletes the sidecar
        // before writing the mp3, so an interrupted download is never counted.
        val localSha = if (shaPath.exists()) shaPath.readText().trim() else null
        val minBytes = minBytesForKind(kindKey)
        val ok = mp3.exists() && mp3.length() >= minBytes &&
            localSha != null && localSha.equals(expectedSha, ignoreCase = true)
        if (ok) return true
        // Only English checks the older folder without a language level; the comparison is exact,
        // so it relies on an already-normalized code.
        if (languageCode == "en") {
            val legacyMp3 = File(cacheDir(), "$voice/${kindKey}_$index.mp3")
            val legacySha = File(cacheDir(), "$voice/${kindKey}_$index.sha256")
            val sha = if (legacySha.exists()) legacySha.readText().trim() else null
            return legacyMp3.exists() && legacyMp3.length() >= minBytes &&
                sha != null && sha.equals(expectedSha, ignoreCase = true)
        }
        return false
    }

    /**
     * Counts ready clips against the locally wanted list and sums their mp3 sizes, using the older
     * English path when the new file is absent.
     */
    fun localPackStatus(voiceId: String, languageCode: String = "en"): VoicePackStatus {
        val voice = TtsVoiceCatalog.normalize(voiceId, "onyx")
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        // The expected count comes from local scripts, not from the manifest.
        val wanted = desiredClips(lang)
        var present = 0
        var bytes = 0L
        for (want in wanted) {
            if (clipReady(voice, want.kindKey, want.index, want.textSha, lang)) {
                present++
                val mp3 = clipFile(voice, want.kindKey, want.index, lang)
                if (mp3.isFile) {
                    bytes += mp3.length()
                } else if (lang == "en") {
                    val legacy = File(cacheDir(), "$voice/${want.kindKey}_${want.index}.mp3")
                    if (legacy.isFile) bytes += legacy.length()
                }
            }
        }
        return VoicePackStatus(
            voiceId = voice,
            languageCode = lang,
            presentCount = present,
            expectedCount = wanted.size,
            presentBytes = bytes,
        )
    }

    /**
     * A non-forced call within the cooldown does no network work when every wanted clip is ready;
     * otherwise it runs a full sync under the mutex.
     */
    suspend fun ensureVoice(
        voiceId: String,
        force: Boolean = false,
        languageCode: String = "en",
        fromPoll: Boolean = false,
    ): SyncResult {
        val voice = TtsVoiceCatalog.normalize(voiceId, "onyx")
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        val cacheKey = "$lang|$voice"
        // A caller-started sync gives the poll chain a fresh four attempts; polls pass fromPoll so
        // their count keeps growing.
        if (!fromPoll) pollAttempts.remove(cacheKey)
        val result = mutex.withLock {
            val last = lastFullSyncAt(cacheKey)
            val age = System.currentTimeMillis() - last
            // Example: last sync 10 hours ago and not forced, so the local pack is checked; a
            // complete pack returns at once, and an incomplete one is logged and falls through to
            // a full sync.
            if (!force && last > 0 && age < FULL_SYNC_COOLDOWN_MS) {
                val status = localPackStatus(voice, lang)
                if (status.presentCount >= status.expectedCount) {
                    log.ui("canned_sync_skip", "cooldown voice=$voice lang=$lang ageMs=$age")
                    return@withLock SyncResult(voice, 0, 0, 0, false)
                }
                log.ui(
                    "canned_sync_incomplete",
                    "voice=$voice lang=$lang present=${status.presentCount}/${status.expectedCount}",
                )
            }
            val synced = try {
                syncVoiceLocked(voiceId, lang)
            } finally {
                _downloadProgress.value = null
            }
            // Offline and still-generating outcomes leave the timestamp untouched, so the next
            // call tries again. A pass with failed clips still records it, but the incomplete-pack
            // check above then lets later calls sync anyway.
            if (!synced.offlineFallback && !synced.generating) {
                rememberFullSyncAt(cacheKey)
            }
            synced
        }
        // Runs after the lock is released; the poll later calls ensureVoice, which takes the mutex
        // again.
        if (result.generating) schedulePoll(voice, lang)
        return result
    }

    suspend fun ensureClip(
        voiceId: String,
        kindKey: String,
        index: Int,
        text: String,
        expectedShaOverride: String? = null,
        languageCode: String = "en",
    ): Boolean {
        val voice = TtsVoiceCatalog.normalize(voiceId, "onyx")
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        // An override lets the caller validate against a hash other than the text's own, such as a
        // manifest hash.
        val expectedSha = expectedShaOverride ?: sha256(text)
        // Checked once without the lock for speed and again inside it, because another holder may
        // have saved the clip while this call waited.
        if (hasLocalClip(voice, kindKey, index, expectedSha, lang)) return true
        if (!auth.signedInCached.value) return false
        return mutex.withLock {
            if (hasLocalClip(voice, kindKey, index, expectedSha, lang)) return@withLock true
            // English uses the server path without a language prefix: e.g. "onyx/clipwait_2.mp3"
            // versus "de/onyx/clipwait_2.mp3".
            val path = if (lang == "en") "$voice/${kindKey}_$index.mp3" else "$lang/$voice/${kindKey}_$index.mp3"
            downloadOneLocked(voice, kindKey, index, expectedSha, path, lang).saved
        }
    }

    /**
     * Must run while the mutex is held; ensureVoice calls it from inside withLock.
     */
    private suspend fun syncVoiceLocked(voiceId: String, languageCode: String): SyncResult {
        val voice = TtsVoiceCatalog.normalize(voiceId, "onyx")
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        if (!auth.signedInCached.value) {
            log.ui("canned_sync_skip", "not signed in")
            return SyncResult(voice, 0, 0, 0, offlineFallback = true)
        }
        val root = auth.apiRoot()
        // 503 maps to generating, 404 to a normal empty result, and any other failure to offline
        // fallback.
        val manifest = when (val fetched = fetchPack(root, voice, lang)) {
            PackFetch.Later -> {
                log.ui("canned_manifest_later", "voice=$voice lang=$lang")
                return SyncResult(voice, 0, 0, 0, offlineFallback = false, generating = true)
            }
            PackFetch.NoPack -> {
                log.ui("canned_manifest_none", "voice=$voice lang=$lang")
                return SyncResult(voice, 0, 0, 0, offlineFallback = false)
            }
            PackFetch.Failed -> return SyncResult(voice, 0, 0, 0, offlineFallback = true)
            is PackFetch.Ok -> fetched.manifest
        }
        // The server may report generating while already complete; only incomplete generation asks
        // for a later retry.
        var retryLater = manifest.generating && !manifest.complete
        val localVersion = readPackVersion(voice, lang)
        val refresh = packAudioRefresh(localVersion, manifest.version)
        val replacePack = refresh == PackAudioRefresh.ReplaceCombo
        val wanted = desiredClips(lang)
        // Index of English wanted clips keyed "kind|index", used to find the fallback hash when
        // the manifest has no English entry.
        val enWantByKey = if (lang == "en") null else desiredClips("en").associateBy { "${it.kindKey}|${it.index}" }
        var downloaded = 0
        var skipped = 0
        var failed = 0
        var processed = 0
        _downloadProgress.value = VoicePackDownloadProgress(voice, lang, 0, wanted.size)
        for (want in wanted) {
            val remote = matchClip(manifest, voice, want.kindKey, want.index, lang)
            // The manifest hash wins over the local script hash, so the clip is checked against
            // the text the server recorded.
            val sha = remote?.text_sha256 ?: want.textSha
            if (!replacePack && hasLocalClip(voice, want.kindKey, want.index, sha, lang)) {
                rememberSpokenSentence(voice, want.kindKey, want.index, lang, remote?.text, sha)
                skipped++
            } else {
                val path = remote?.path
                    ?: if (lang == "en") "$voice/${want.kindKey}_${want.index}.mp3"
                    else "$lang/$voice/${want.kindKey}_${want.index}.mp3"
                // An expected size of 0 means no manifest size, so downloadOneLocked uses the
                // kind's minimum.
                val dl = downloadOneLocked(
                    voice, want.kindKey, want.index, sha, path, lang, remote?.bytes ?: 0L,
                )
                if (dl.retryLater) retryLater = true
                if (dl.saved) {
                    rememberSpokenSentence(voice, want.kindKey, want.index, lang, remote?.text, sha)
                    downloaded++
                } else {
                    if (lang != "en") {
                        val enWant = enWantByKey?.get("${want.kindKey}|${want.index}")
                        val enRemote = matchClip(manifest, voice, want.kindKey, want.index, "en")
                        val enSha = enRemote?.text_sha256 ?: enWant?.textSha
                        if (enSha != null) {
                            if (hasLocalClip(voice, want.kindKey, want.index, enSha, "en")) {
                                rememberSpokenSentence(voice, want.kindKey, want.index, "en", enRemote?.text, enSha)
                                log.ui("canned_sync_en_fallback", "voice=$voice kind=${want.kindKey} index=${want.index}")
                            } else {
                                // The English fallback path has no language prefix, matching the
                                // English server layout.
                                val enPath = enRemote?.path ?: "$voice/${want.kindKey}_${want.index}.mp3"
                                val enDl = downloadOneLocked(
                                    voice, want.kindKey, want.index, enSha, enPath, "en", enRemote?.bytes ?: 0L,
                                )
                                if (enDl.retryLater) retryLater = true
                                if (enDl.saved) {
                                    rememberSpokenSentence(voice, want.kindKey, want.index, "en", enRemote?.text, enSha)
                                    log.ui("canned_sync_en_fallback", "voice=$voice kind=${want.kindKey} index=${want.index}")
                                }
                            }
                        }
                    }
                    failed++
                }
            }
            processed++
            _downloadProgress.value = VoicePackDownloadProgress(voice, lang, processed, wanted.size)
        }
        log.ui(
            "canned_sync_voice",
            "voice=$voice lang=$lang downloaded=$downloaded skipped=$skipped failed=$failed version=${manifest.version} refresh=$refresh",
        )
        // Writing the version only after a clean pass means a ReplaceCombo pass with failures
        // stays ReplaceCombo next time and replaces every clip again.
        if (failed == 0 && !retryLater) writePackVersion(voice, lang, manifest.version)
        // Positional arguments: offlineFallback is false and generating carries retryLater.
        return SyncResult(voice, downloaded, skipped, failed, false, retryLater)
    }

    private suspend fun fetchPack(root: String, voice: String, lang: String): PackFetch {
        val enc = URLEncoder.encode(voice, Charsets.UTF_8.name())
        val resp = try {
            // The root is joined directly to "v1/…", so apiRoot is expected to end with a slash;
            // only the voice is URL-encoded.
            authorizedHttp.get("${root}v1/canned-intros/manifest.json?voice=$enc&lang=$lang")
        } catch (e: Throwable) {
            log.ui("canned_manifest_fail", e.message ?: "error")
            return PackFetch.Failed
        }
        return when (resp.status) {
            HttpStatusCode.OK -> try {
                PackFetch.Ok(resp.body<CannedManifest>())
            } catch (e: Throwable) {
                log.ui("canned_manifest_fail", e.message ?: "decode")
                PackFetch.Failed
            }
            HttpStatusCode.ServiceUnavailable -> PackFetch.Later
            HttpStatusCode.NotFound -> PackFetch.NoPack
            else -> {
                log.ui("canned_manifest_fail", "status=${resp.status.value}")
                PackFetch.Failed
            }
        }
    }

    /**
     * Trace with four 503s in a row: the caller's sync schedules attempt 1, each still-generating
     * poll schedules the next, poll 4 computes attempt 5, and the chain stops at the cap. The
     * count stays at 4 until a caller-started sync resets it.
     */
    private fun schedulePoll(voice: String, lang: String) {
        val key = "$lang|$voice"
        val attempt = (pollAttempts[key] ?: 0) + 1
        if (attempt > MAX_PACK_POLLS) return
        // The attempt count is stored only once a poll is actually scheduled.
        if (!pollScheduled.add(key)) return
        pollAttempts[key] = attempt
        pollScope.launch {
            delay(PACK_POLL_DELAY_MS)
            // The pending flag is removed before re-syncing so the nested ensureVoice can schedule
            // the next poll if the pack is still generating.
            pollScheduled.remove(key)
            val again = runCatching { ensureVoice(voiceId = voice, force = true, languageCode = lang, fromPoll = true) }.getOrNull()
            // An exception or a finished pack ends the chain and clears its attempt count.
            if (again == null || !again.generating) pollAttempts.remove(key)
        }
    }

    private suspend fun downloadOneLocked(
        voice: String,
        kindKey: String,
        index: Int,
        expectedSha: String,
        path: String = "$voice/${kindKey}_$index.mp3",
        languageCode: String = "en",
        expectedBytes: Long = 0L,
    ): ClipDownload {
        val root = auth.apiRoot()
        val mp3 = clipFile(voice, kindKey, index, languageCode)
        val shaPath = shaFile(voice, kindKey, index, languageCode)
        return try {
            val resp = authorizedHttp.get(root + "v1/canned-intros/" + path)
            // 503 means the clip is not ready yet, so the pack is marked for retry instead of
            // counted as done.
            if (resp.status == HttpStatusCode.ServiceUnavailable) {
                log.ui("canned_download_later", "path=$path status=503")
                return ClipDownload(saved = false, retryLater = true)
            }
            if (!resp.status.isSuccess()) {
                log.ui("canned_download_http", "path=$path status=${resp.status.value}")
                return ClipDownload(saved = false, retryLater = false)
            }
            mp3.parentFile?.mkdirs()
            // The old sidecar is removed before the mp3 is overwritten, so a partly written file
            // never validates.
            shaPath.delete()
            resp.bodyAsChannel().toInputStream().use { input ->
                mp3.outputStream().use { output -> input.copyTo(output) }
            }
            // Example: the manifest says 20,480 bytes and 19,000 arrive, so the file is deleted;
            // with no manifest size, a naturalpause clip needs 3,500 bytes.
            val minOk = if (expectedBytes > 0) expectedBytes else minBytesForKind(kindKey)
            if (mp3.length() < minOk) {
                mp3.delete()
                return ClipDownload(saved = false, retryLater = false)
            }
            // The sidecar is written last and stores the text hash, completing the clip for
            // hasLocalClip.
            shaPath.writeText(expectedSha)
            log.audio("canned_download_ok", "voice=$voice lang=$languageCode kind=$kindKey index=$index bytes=${mp3.length()}")
            ClipDownload(saved = true, retryLater = false)
        } catch (e: Exception) {
            log.ui("canned_download_fail", "${kindKey}_$index: ${e.message}")
            ClipDownload(saved = false, retryLater = false)
        }
    }

    private data class WantedClip(val kindKey: String, val index: Int, val textSha: String)

    /**
     * Preview clip index 0 comes first, then every kind in enum order with one entry per script
     * line, so the count is 1 plus all script lines for the language.
     */
    private fun desiredClips(languageCode: String): List<WantedClip> {
        val out = mutableListOf<WantedClip>()
        out.add(WantedClip("preview", 0, sha256(CannedIntroScripts.previewText(context, languageCode))))
        for (kind in CannedIntroKind.entries) {
            val key = kindKey(kind)
            CannedIntroScripts.scriptsFor(kind, languageCode, context).forEachIndexed { i, s ->
                out.add(WantedClip(key, i, expectedSha(kind, s)))
            }
        }
        return out
    }

    /**
     * Matches voice, kind and index exactly and language case-insensitively; for English it also
     * accepts entries with no language set.
     */
    private fun matchClip(
        manifest: CannedManifest,
        voice: String,
        kindKey: String,
        index: Int,
        languageCode: String,
    ): CannedManifestClip? {
        val lang = languageCode.trim().lowercase().ifBlank { "en" }
        return manifest.clips.firstOrNull {
            it.voice == voice && it.kind == kindKey && it.index == index &&
                it.lang.equals(lang, ignoreCase = true)
        } ?: if (lang == "en") {
            manifest.clips.firstOrNull { it.voice == voice && it.kind == kindKey && it.index == index && it.lang.isNullOrBlank() }
        } else {
            null
        }
    }

    /**
     * Memory first, then preferences; 0 means no sync has been recorded.
     */
    private fun lastFullSyncAt(cacheKey: String): Long {
        lastFullSyncAtMs[cacheKey]?.let { return it }
        val persisted = context.getSharedPreferences(COOLDOWN_PREFS, Context.MODE_PRIVATE)
            .getLong(cacheKey, 0L)
        if (persisted > 0) lastFullSyncAtMs[cacheKey] = persisted
        return persisted
    }

    /**
     * apply() writes the preference in the background, while the memory map updates at once.
     */
    private fun rememberFullSyncAt(cacheKey: String) {
        val now = System.currentTimeMillis()
        lastFullSyncAtMs[cacheKey] = now
        context.getSharedPreferences(COOLDOWN_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(cacheKey, now)
            .apply()
    }
}
