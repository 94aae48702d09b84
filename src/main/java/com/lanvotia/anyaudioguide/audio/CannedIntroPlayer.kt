/*
 * Resolves pre-recorded intro clips for the guide language and TTS voice in settings, trying
 * several cache lookups before giving up. The prepare path checks for an exact cached clip, then
 * any other ready script of the same kind in the guide language or English, then both lookups
 * again with the "onyx" voice. When all of them miss, it launches a background voice sync and
 * throws ApiException. Service-trouble playback can join a body clip and a retry clip into a
 * playlist file in the cache directory.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class CannedIntroPlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettingsRepository,
    private val cannedSync: CannedIntroSync,
    private val log: AppLogger,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later background syncs
     * can still launch for the singleton's lifetime.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read on every call, so a language change in settings applies to the next clip prepared.
     */
    private suspend fun lang() = appSettings.getGuideLanguage().code

    /**
     * Picks a random script of the kind, then resolves its clip; throws ApiException when no
     * cached clip can be found.
     */
    suspend fun prepareRandom(kind: CannedIntroKind): CannedIntroClip {
        val lang = lang()
        val (index, text) = CannedIntroScripts.pickRandom(kind, context, lang)
        return prepare(kind, index, text, lang)
    }

    /**
     * Turns any failure, including a cache miss, into null instead of an exception.
     */
    suspend fun prepareCached(kind: CannedIntroKind): CannedIntroClip? =
        runCatching { prepareRandom(kind) }.getOrNull()

    /**
     * Service trouble uses a dedicated body clip plus an optional retry clip; when both
     * are available they are joined into one playlist.
     */
    suspend fun prepareServiceTrouble(index: Int): CannedServiceTroublePlayback? {
        val lang = lang()
        val troubleText = CannedIntroScripts.scriptsFor(
            CannedIntroKind.ServiceTrouble,
            lang,
            context,
        ).getOrNull(index) ?: return null
        val retryTexts = CannedIntroScripts.scriptsFor(
            CannedIntroKind.ServiceTroubleRetry,
            lang,
            context,
        )
        // An index past the retry list uses the last retry script; for example, with 3 retry
        // scripts, index 5 uses script 2, and an empty list gives "", which skips the retry clip.
        val retryText = retryTexts.getOrNull(index) ?: retryTexts.lastOrNull().orEmpty()
        // A missing body clip aborts the whole playback, while a missing retry clip only drops the
        // retry part.
        val body = runCatching {
            prepare(CannedIntroKind.ServiceTrouble, index, troubleText, lang)
        }.getOrNull() ?: return null
        val retry = runCatching {
            if (retryText.isBlank()) null
            else prepare(CannedIntroKind.ServiceTroubleRetry, index, retryText, lang)
        }.getOrNull()

        // A playlist is written only when a retry clip exists; otherwise the body clip file is
        // played directly.
        val audioFile = retry?.let {
            writeServiceTroublePlaylist(
                clips = listOf(body.audioFile, it.audioFile),
                titles = listOf(body.text, it.text),
            )
        } ?: body.audioFile
        // Blank texts are dropped before joining, so a missing retry adds no trailing space.
        return CannedServiceTroublePlayback(
            index = index,
            combinedText = listOf(body.text, retry?.text.orEmpty()).filter { it.isNotBlank() }
                .joinToString(" "),
            audioFile = audioFile,
        )
    }

    private fun writeServiceTroublePlaylist(
        clips: List<File>,
        titles: List<String>,
    ): File {
        val dir = File(context.cacheDir, "canned_playlists").also { it.mkdirs() }
        val token = SERVICE_TROUBLE_PLAYLIST_ID
        // Deletes earlier playlists for the same fixed id, so only the newly written one remains
        // in the directory.
        dir.listFiles()
            ?.filter { it.name.startsWith("guide_$token") && it.name.endsWith(".playlist.json") }
            ?.forEach { it.delete() }
        val playlist = GuideAudioPlaylist(
            guideId = token,
            clips = clips.map { it.absolutePath },
            durationsMs = clips.map { AudioFileDuration.durationMs(it.absolutePath) ?: 0L },
            titles = titles,
            complete = true,
            retainClips = true,
        )
        return GuideAudioPlaylist.write(dir, playlist, uniqueFile = true)
    }

    /**
     * Cached setup preview. Falls back to the English preview and throws when no
     * cached clip is available, after starting a background sync.
     */
    @Throws(ApiException::class)
    suspend fun preparePreview(voiceId: String? = null): CannedIntroClip {
        val lang = lang()
        val text = CannedIntroScripts.previewText(context, lang)
        // An explicit voice overrides the settings voice, and both are normalized with "onyx" as
        // the default.
        val voice = TtsVoiceCatalog.normalize((voiceId ?: appSettings.getTtsVoice()).orEmpty(), "onyx")
        // The preview hashes its text directly with sha256 under the key "preview" and index 0,
        // instead of using kindKey and expectedSha as prepare does.
        val sha = CannedIntroSync.sha256(text)
        exactClip(voice, CannedIntroKind.TourSetup, "preview", 0, text, lang, sha)?.let { clip ->
            log.audio("canned_intro_cache_hit", "kind=preview voice=$voice lang=$lang")
            return clip
        }
        // The English preview is tried as a fallback only when the guide language is not already
        // English.
        if (lang != "en") {
            val englishText = CannedIntroScripts.previewText(context, "en")
            val englishSha = CannedIntroSync.sha256(englishText)
            exactClip(voice, CannedIntroKind.TourSetup, "preview", 0, englishText, "en", englishSha)
                ?.let { clip ->
                    log.audio("canned_intro_cache_hit", "kind=preview voice=$voice lang=en")
                    return clip
                }
        }
        log.audio("canned_intro_cache_miss", "kind=preview voice=$voice lang=$lang")
        // The sync is forced so the missing preview may be fetched for a later attempt; this call
        // still fails.
        kickBackgroundSync(voice, lang, force = true)
        throw ApiException(null, "Cached voice preview unavailable", false)
    }

    private suspend fun prepare(
        kind: CannedIntroKind,
        index: Int,
        text: String,
        lang: String,
    ): CannedIntroClip {
        val voice = TtsVoiceCatalog.normalize(appSettings.getTtsVoice().orEmpty(), "onyx")
        val kindKey = CannedIntroSync.kindKey(kind)
        val expectedSha = CannedIntroSync.expectedSha(kind, text)
        val exact = exactClip(voice, kind, kindKey, index, text, lang, expectedSha)
        if (exact != null) {
            log.audio(
                "canned_intro_cache_hit",
                "kind=${kind.name} voice=$voice lang=$lang index=$index",
            )
            return exact
        }
        // The alternative may have a different index or language, and it carries that script's own
        // text rather than the requested text.
        findLocalVariant(voice, kind, lang)?.let { alt ->
            log.audio(
                "canned_intro_cache_alt",
                "kind=${kind.name} voice=$voice wanted=$index got=${alt.index} lang=${alt.audioFile.parentFile?.name}",
            )
            return alt
        }
        // Returns null at once when the voice is already "onyx", so the onyx lookups are never
        // repeated.
        openAiClip(voice, kind, kindKey, index, text, lang, expectedSha)?.let { return it }

        log.audio(
            "canned_intro_cache_miss",
            "kind=${kind.name} voice=$voice index=$index lang=$lang",
        )
        // Only after every local and fallback lookup misses is a forced sync started and the error
        // thrown.
        kickBackgroundSync(voice, lang, force = true)
        throw ApiException(null, "Cached voice clip unavailable", false)
    }

    private suspend fun exactClip(
        voice: String,
        kind: CannedIntroKind,
        kindKey: String,
        index: Int,
        text: String,
        lang: String,
        expectedSha: String,
    ): CannedIntroClip? {
        // Checks the local state first and calls ensureClip only on a miss, then reads again; it
        // returns null when the clip is still not ready.
        readyClip(voice, kind, kindKey, index, text, lang, expectedSha)?.let { return it }
        cannedSync.ensureClip(voice, kindKey, index, text, expectedSha, lang)
        return readyClip(voice, kind, kindKey, index, text, lang, expectedSha)
    }

    private fun readyClip(
        voice: String,
        kind: CannedIntroKind,
        kindKey: String,
        index: Int,
        text: String,
        lang: String,
        expectedSha: String,
    ): CannedIntroClip? {
        // Prefers the sentence recorded as actually spoken, checked against its own hash, so a
        // clip stays usable even when its text differs from the expected script.
        cannedSync.readSpokenSentence(voice, kindKey, index, lang)?.let { spoken ->
            if (cannedSync.hasLocalClip(voice, kindKey, index, CannedIntroSync.sha256(spoken), lang)) {
                return CannedIntroClip(
                    kind = kind,
                    index = index,
                    text = spoken,
                    audioFile = cannedSync.clipFile(voice, kindKey, index, lang),
                )
            }
        }
        // Otherwise the clip must match the expected hash of the requested text.
        if (!cannedSync.hasLocalClip(voice, kindKey, index, expectedSha, lang)) return null
        return CannedIntroClip(
            kind = kind,
            index = index,
            text = text,
            audioFile = cannedSync.clipFile(voice, kindKey, index, lang),
        )
    }

    private suspend fun openAiClip(
        voice: String,
        kind: CannedIntroKind,
        kindKey: String,
        index: Int,
        text: String,
        lang: String,
        expectedSha: String,
    ): CannedIntroClip? {
        if (voice == "onyx") return null
        val fallbackVoice = "onyx"
        // Tries the exact "onyx" clip, which may trigger ensureClip, before scanning local "onyx"
        // variants.
        val fallback = exactClip(
            fallbackVoice,
            kind,
            kindKey,
            index,
            text,
            lang,
            expectedSha,
        ) ?: findLocalVariant(fallbackVoice, kind, lang)
        if (fallback != null) {
            log.audio(
                "canned_intro_openai_fallback",
                "kind=${kind.name} voice=$voice fallback=$fallbackVoice index=$index lang=$lang",
            )
            return fallback
        }
        return null
    }

    private fun findLocalVariant(
        voice: String,
        kind: CannedIntroKind,
        lang: String,
    ): CannedIntroClip? {
        val kindKey = CannedIntroSync.kindKey(kind)
        // distinct() keeps English from being scanned twice when the guide language is "en"; the
        // scan returns the first ready script in index order and makes no sync calls.
        listOf(lang, "en").distinct().forEach { tryLang ->
            CannedIntroScripts.scriptsFor(kind, tryLang, context).forEachIndexed { i, text ->
                val sha = CannedIntroSync.expectedSha(kind, text)
                readyClip(voice, kind, kindKey, i, text, tryLang, sha)?.let { return it }
            }
        }
        return null
    }

    private fun kickBackgroundSync(voice: String, lang: String, force: Boolean = false) {
        // Fire-and-forget: ensureVoice failures are swallowed and the caller never waits for the
        // result.
        bgScope.launch {
            runCatching { cannedSync.ensureVoice(voice, force = force, languageCode = lang) }
        }
    }

    companion object {
        /**
         * Fixed id used as guideId and as the file-name filter token for the service-trouble
         * playlist, so each new playlist replaces the previous one.
         */
        private const val SERVICE_TROUBLE_PLAYLIST_ID = -500L
    }
}
