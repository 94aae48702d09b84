package com.lanvotia.anyaudioguide.i18n

import android.content.Context
import android.os.SystemClock
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.shortstt.PackEnsureResult
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Two-phase guide language install:
 * 1. Sherpa STT pack (or bundled English).
 * 2. Canned intro audio for the guide language.
 */
@Singleton
class LanguagePackCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val shortSttPackManager: ShortSttPackManager,
    private val cannedIntroSync: CannedIntroSync,
    private val ttsVoiceRepository: TtsVoiceRepository,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    /**
     * Only ensurePack holds this lock. ensureSherpaReady and startTwoPhase write progress without
     * it, though ensureSherpaReady takes it when it falls back to ensurePack.
     */
    private val mutex = Mutex()

    /**
     * The single progress state for both phases. Each step either replaces it with a fresh
     * LanguagePackProgress or copies it, so fields that a step does not set keep their defaults or
     * their earlier values.
     */
    private val _progress = MutableStateFlow(LanguagePackProgress())
    val progress: StateFlow<LanguagePackProgress> = _progress.asStateFlow()

    /**
     * Start time and byte count of the current speed window. beginPack1 resets them, and
     * publishDownloadProgress moves them forward. A start time of 0 means no window has been
     * opened yet.
     */
    private var speedWindowAt = 0L
    private var speedWindowBytes = 0L

    /**
     * Reads the last published state, not the pack manager. English is always ready. Any other
     * code is ready only if the latest progress belongs to that same code and has sherpaReady set,
     * so a Failed state or another language's state gives false.
     */
    fun isSherpaReady(languageCode: String): Boolean {
        val code = languageCode.ifBlank { "en" }
        if (code == "en") return true
        val p = _progress.value
        return p.languageCode == code && p.sherpaReady
    }

    /**
     * Phase 1 only (STT pack). Phase 2 (canned intro) runs in the background via [startTwoPhase].
     */
    suspend fun ensureSherpaReady(languageCode: String): Boolean {
        val code = languageCode.ifBlank { "en" }
        val display = GuideLanguages.fromCode(code).displayName
        // English resets progress to Pack1 before seeding the bundled pack. Other languages only
        // check for a ready pack here and publish nothing, unless they fall through to ensurePack
        // below.
        val result = if (code == "en") {
            beginPack1(code, display)
            shortSttPackManager.ensureBundledEnglishSeeded()
        } else {
            shortSttPackManager.requireReadyPack(code)
        }
        val ready = result is PackEnsureResult.Ready
        if (ready) {
            // The copy keeps the earlier bytes and cannedReady. It overwrites only the phase, the
            // text and the fraction.
            _progress.value = _progress.value.copy(
                languageCode = code,
                languageDisplayName = display,
                phase = LanguagePackPhase.Ready,
                sherpaReady = true,
                fraction = 1f,
                message = null,
                detail = null,
                footnote = null,
            )
        }
        // A missing non-English pack is downloaded without the canned intro phase.
        if (!ready && code != "en") return ensurePack(code, runCanned = false)
        // If seeding English fails, this returns false and leaves progress in the Pack1 state set
        // by beginPack1.
        return ready
    }

    /**
     * Ensures phase 1 via [ensureSherpaReady], then downloads the canned intro (phase 2).
     */
    suspend fun startTwoPhase(languageCode: String, voiceId: String? = null, force: Boolean = false) {
        // This returns without publishing anything more. Progress stays as phase 1 left it: Failed
        // from ensurePack, or Pack1 for English.
        if (!ensureSherpaReady(languageCode)) return
        val code = languageCode.ifBlank { "en" }
        val display = GuideLanguages.fromCode(code).displayName
        _progress.value = _progress.value.copy(
            phase = LanguagePackPhase.Pack2,
            fraction = 0f,
            message = context.getString(R.string.lang_pack2_downloading, display),
            detail = null,
            footnote = context.getString(R.string.lang_pack2_background, display),
        )
        // coroutineScope waits for progressJob. The explicit cancel after ensureVoice is what lets
        // this block return while the collector is still subscribed.
        coroutineScope {
            // Snapshots the clip progress that is current before this run starts. A snapshot with
            // completed > 0 is treated as stale, and that exact value is ignored until a different
            // one arrives. For example, a stale 3/10 for this language is skipped, and the next
            // 0/10 starts tracking.
            val skipProgressBeforeStart = cannedIntroSync.downloadProgress.value
            var trackedThisRun = skipProgressBeforeStart == null || skipProgressBeforeStart.completed == 0
            val progressJob = launch {
                cannedIntroSync.downloadProgress.collect { clip ->
                    if (_progress.value.phase != LanguagePackPhase.Pack2) return@collect
                    if (clip == null || clip.total <= 0) return@collect
                    if (!clip.languageCode.equals(code, ignoreCase = true)) return@collect
                    if (!trackedThisRun) {
                        if (clip == skipProgressBeforeStart) return@collect
                        trackedThisRun = true
                    }
                    // For example, 3 of 12 clips gives a fraction of 0.25. The clamp keeps the
                    // result inside 0..1 even if completed exceeds total.
                    val fraction = (clip.completed.toFloat() / clip.total).coerceIn(0f, 1f)
                    _progress.value = _progress.value.copy(fraction = fraction)
                }
            }
            val voice = serverVoiceId(voiceId)
            // Errors from ensureVoice become a null summary, which makes canProbe false. They are
            // not rethrown.
            val summary = runCatching {
                cannedIntroSync.ensureVoice(voice, force = force, languageCode = code)
            }.getOrNull()
            progressJob.cancel()
            // The canned intro counts as ready only when a summary exists, it is not an offline
            // fallback, no clip failed and nothing is still generating.
            val canProbe = summary != null &&
                !summary.offlineFallback &&
                summary.failed == 0 &&
                !summary.generating
            // A fresh value clears the detail, the footnote and the byte counts from earlier
            // steps.
            _progress.value = LanguagePackProgress(
                languageCode = code,
                languageDisplayName = display,
                phase = LanguagePackPhase.Ready,
                sherpaReady = true,
                cannedReady = canProbe,
                fraction = 1f,
                message = if (!canProbe) {
                    context.getString(R.string.pack_guide_incomplete)
                } else {
                    null
                },
            )
            // For a non-English guide, English clips are fetched after Ready is already published.
            // Their result is ignored and no progress is tracked for them.
            if (code != "en") {
                runCatching { cannedIntroSync.ensureVoice(voice, force = force, languageCode = "en") }
            }
        }
    }

    /**
     * Suspends until Sherpa STT is ready; when [runCanned], also downloads the canned intro audio.
     */
    suspend fun ensurePack(
        languageCode: String,
        voiceId: String? = null,
        runCanned: Boolean = true,
    ): Boolean = mutex.withLock {
        // A blank code is treated as English, the same way as in every other entry point.
        val code = languageCode.ifBlank { "en" }
        val display = GuideLanguages.fromCode(code).displayName
        beginPack1(code, display)
        log.pipeline(null, "lang_pack", "pack1_start lang=$code")

        val sherpaResult = if (code == "en") {
            shortSttPackManager.ensureBundledEnglishSeeded()
        } else {
            // Download callbacks feed the byte and speed display while the pack is fetched.
            shortSttPackManager.onGuideLanguageChanged(code) { downloaded, total ->
                publishDownloadProgress(code, display, downloaded, total)
            }
        }
        val sherpaReady = sherpaResult is PackEnsureResult.Ready
        if (!sherpaReady) {
            // The Unavailable message is shown if there is one. Any other non-Ready result gets
            // the generic speech-failure text.
            val reason = (sherpaResult as? PackEnsureResult.Unavailable)?.message
                ?: context.getString(R.string.pack_speech_failed)
            _progress.value = LanguagePackProgress(
                languageCode = code,
                languageDisplayName = display,
                phase = LanguagePackPhase.Failed,
                sherpaReady = false,
                message = reason,
            )
            return@withLock false
        }

        // When runCanned is false, cannedReady is set to true and the phase goes straight to
        // Ready.
        _progress.value = LanguagePackProgress(
            languageCode = code,
            languageDisplayName = display,
            phase = if (runCanned) LanguagePackPhase.Pack2 else LanguagePackPhase.Ready,
            sherpaReady = true,
            cannedReady = !runCanned,
            fraction = 1f,
            message = if (runCanned) {
                context.getString(R.string.lang_pack2_downloading, display)
            } else {
                null
            },
            footnote = if (runCanned) {
                context.getString(R.string.lang_pack2_background, display)
            } else {
                null
            },
        )

        if (!runCanned) {
            log.pipeline(null, "lang_pack", "pack1_only lang=$code")
            return@withLock true
        }

        // Unlike startTwoPhase, this path never forces the download. It does not track clip
        // fractions, so the fraction stays at 1, and it fetches the English clips before
        // publishing Ready.
        val voice = serverVoiceId(voiceId)
        val summary = runCatching {
            cannedIntroSync.ensureVoice(voice, force = false, languageCode = code)
        }.getOrNull()
        if (code != "en") {
            runCatching { cannedIntroSync.ensureVoice(voice, force = false, languageCode = "en") }
        }

        val canProbe = summary != null &&
            !summary.offlineFallback &&
            summary.failed == 0 &&
            !summary.generating
        _progress.value = LanguagePackProgress(
            languageCode = code,
            languageDisplayName = display,
            phase = LanguagePackPhase.Ready,
            sherpaReady = true,
            cannedReady = canProbe,
            fraction = 1f,
            message = null,
        )
        log.pipeline(null, "lang_pack", "done lang=$code pack1=ok pack2=$canProbe")
        // Returns true whatever phase 2 does. Only the Sherpa result decides the return value.
        true
    }

    /**
     * Refreshes the cached server voices when the fetch succeeds with a non-empty result, and
     * ignores fetch failures. The saved setting wins over the explicit argument, which is used
     * only when the setting is blank. The result can be an empty string.
     */
    private suspend fun serverVoiceId(explicit: String?): String {
        val effective = runCatching { ttsVoiceRepository.fetchEffective() }.getOrNull()
        if (!effective.isNullOrEmpty()) appSettings.cacheServerVoices(effective)
        var voiceId = appSettings.getTtsVoice().orEmpty()
        if (voiceId.isBlank()) voiceId = explicit?.trim().orEmpty()
        return voiceId
    }

    /**
     * Opens a new speed window at the current time with zero bytes, so the first download callback
     * measures from this moment.
     */
    private fun beginPack1(code: String, display: String) {
        speedWindowAt = SystemClock.elapsedRealtime()
        speedWindowBytes = 0L
        _progress.value = LanguagePackProgress(
            languageCode = code,
            languageDisplayName = display,
            phase = LanguagePackPhase.Pack1,
            // English has no download fraction; other languages start at 0.
            fraction = if (code == "en") null else 0f,
            message = context.getString(R.string.lang_pack1_downloading, display),
            footnote = context.getString(R.string.lang_pack2_background, display),
        )
    }

    private fun publishDownloadProgress(
        code: String,
        display: String,
        downloaded: Long,
        total: Long,
    ) {
        val now = SystemClock.elapsedRealtime()
        // If no window is open, one starts at the current count, so the first delta is 0.
        if (speedWindowAt == 0L) {
            speedWindowAt = now
            speedWindowBytes = downloaded
        }
        // The 1 ms floor avoids dividing by zero. A negative delta, such as after a counter reset,
        // is counted as 0.
        val windowMs = (now - speedWindowAt).coerceAtLeast(1L)
        val deltaBytes = (downloaded - speedWindowBytes).coerceAtLeast(0L)
        // The speed is recomputed only after at least 400 ms, and only then does the window move
        // forward. For example, 1,000,000 bytes over 500 ms gives 2,000,000 B/s. Shorter windows
        // keep the last published speed and keep growing.
        val bytesPerSecond = if (windowMs >= 400L) {
            speedWindowAt = now
            speedWindowBytes = downloaded
            (deltaBytes * 1000L) / windowMs
        } else {
            _progress.value.bytesPerSecond
        }

        // An unknown total, or one smaller than the downloaded count, is raised to the downloaded
        // count, which shows as complete. The floor of 1 avoids dividing by zero; for example, 0
        // of 0 gives 0/1, which is 0.
        val safeTotal = total.coerceAtLeast(downloaded).coerceAtLeast(1L)
        val fraction = (downloaded.toFloat() / safeTotal).coerceIn(0f, 1f)
        val detail = context.getString(
            R.string.lang_pack_progress_detail,
            formatBytes(downloaded),
            formatBytes(safeTotal),
            formatBytes(bytesPerSecond),
        )
        // A fresh value, so sherpaReady and cannedReady fall back to their defaults while the
        // download runs.
        _progress.value = LanguagePackProgress(
            languageCode = code,
            languageDisplayName = display,
            phase = LanguagePackPhase.Pack1,
            fraction = fraction,
            bytesDownloaded = downloaded,
            bytesTotal = safeTotal,
            bytesPerSecond = bytesPerSecond,
            message = context.getString(R.string.lang_pack1_downloading, display),
            detail = detail,
            footnote = context.getString(R.string.lang_pack2_background, display),
        )
    }

    /**
     * Locale.US keeps a dot as the decimal separator. For example, 1023 gives "1023 B", 1536 gives
     * "2 KB", 5,242,880 gives "5.0 MB" and 15 MB gives "15 MB".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.US, "%.0f KB", kb)
        val mb = kb / 1024.0
        if (mb < 10) return String.format(Locale.US, "%.1f MB", mb)
        return String.format(Locale.US, "%.0f MB", mb)
    }
}
