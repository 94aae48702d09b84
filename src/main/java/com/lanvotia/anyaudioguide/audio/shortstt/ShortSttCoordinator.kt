/*
 * Turns a captured utterance into a routing decision for transcription. resolve has runSherpa
 * fetch the ready short-speech pack for the guide language and run the on-device engine. The
 * engine output has non-speech annotations stripped and is dropped when blank or garbled. resolve
 * maps the outcome to a ResolveResult: with no pack it goes to cloud without a hint, with no
 * usable text it aborts, and otherwise it goes to cloud with the on-device text as a hint. When
 * wake gating applies, the text must start with the wake phrase and have words after it. Each
 * branch writes one pipeline log line tagged with the run id and capture route.
 */
package com.lanvotia.anyaudioguide.audio.shortstt

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Runs the on-device short STT pack on a captured utterance and decides whether to continue
 * with cloud transcription (optionally with the on-device text as a hint) or to abort.
 */
@Singleton
class ShortSttCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val packManager: ShortSttPackManager,
    private val engine: SherpaShortSttEngine,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    /**
     * UseCloud with a null sherpaText is returned only when the pack is unavailable and wake
     * gating is off.
     */
    sealed class ResolveResult {
        /**
         * stripWake equals the gating flag, so it is true only when the hint already had the wake
         * phrase removed.
         */
        data class UseCloud(val sherpaText: String? = null, val stripWake: Boolean = false) : ResolveResult()
        /**
         * In resolve the message is always the localized not-understood string.
         */
        data class Abort(val message: String) : ResolveResult()
    }

    suspend fun resolve(
        audioFile: File,
        presence: SpeechPresenceAnalyzer.Result,
        runId: String? = null,
        captureRoute: String? = null,
        /**
         * When true and the hands-free wake phrase setting is on, the on-device transcript must
         * start with the wake phrase, which is stripped before use.
         */
        requireWakePhrase: Boolean = false,
    ): ResolveResult {
        // The band is only logged and does not affect which result is returned.
        val band = ShortUtteranceBands.classify(presence.durationMs)
        // A null or blank route gives an empty suffix, and a route r gives " r", so every log line
        // ends cleanly either way.
        val rt = captureRoute.orEmpty().takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        log.pipeline(
            runId,
            "short_stt_band",
            "band=$band durationMs=${presence.durationMs} substantial=${presence.hasSubstantialSpeech}$rt",
        )
        // Gating needs both the caller's request and the user setting, and if either is false
        // every wake check below is skipped.
        val gateWake = requireWakePhrase && appSettings.isHandsFreeWakePhrase()

        val sherpa = runSherpa(audioFile, runId, captureRoute)
        // With no pack the wake phrase cannot be checked on device, so gated calls abort instead
        // of falling back to the cloud.
        if (sherpa.packUnavailable) {
            if (gateWake) {
                log.pipeline(runId, "short_stt_unk", "reason=wake_no_pack$rt")
                return ResolveResult.Abort(context.getString(R.string.stt_abort_not_understood))
            }
            log.pipeline(
                runId,
                "short_stt_cloud",
                "sherpa=(none) pack=false reason=pack_unavailable$rt",
            )
            return ResolveResult.UseCloud()
        }

        val text = sherpa.hint
        // A null hint covers both blank or non-speech output and garbled output from runSherpa, so
        // they share one log reason.
        if (text.isNullOrBlank()) {
            log.pipeline(runId, "short_stt_unk", "reason=empty_or_nonspeech_or_garbled$rt")
            return ResolveResult.Abort(context.getString(R.string.stt_abort_not_understood))
        }

        val hint = if (gateWake) {
            // A null result means the text did not begin with the wake phrase, and an empty string
            // means the phrase was all that was heard.
            val stripped = HandsFreeWakePhrase.matchAndStrip(text)
            if (stripped == null) {
                log.pipeline(runId, "short_stt_unk", "reason=wake_mismatch sherpa=${text.take(80)}$rt")
                return ResolveResult.Abort(context.getString(R.string.stt_abort_not_understood))
            }
            if (stripped == "") {
                log.pipeline(runId, "short_stt_unk", "reason=wake_only sherpa=${text.take(80)}$rt")
                return ResolveResult.Abort(context.getString(R.string.stt_abort_not_understood))
            }
            stripped
        } else {
            text
        }
        log.pipeline(
            runId,
            "short_stt_cloud",
            "sherpa=${hint.take(80)} pack=true wake=$gateWake$rt",
        )
        return ResolveResult.UseCloud(hint, gateWake)
    }

    private data class SherpaResult(
        val hint: String?,
        val packUnavailable: Boolean,
        val abortMessage: String? = null,
    )

    /**
     * The guide language code both selects the pack and is passed to the engine. packUnavailable
     * is true only for an Unavailable pack result. Otherwise the hint is the cleaned text, or null
     * when that text is blank or garbled.
     */
    private suspend fun runSherpa(
        audioFile: File,
        runId: String?,
        captureRoute: String?,
    ): SherpaResult {
        val lang = appSettings.getGuideLanguage().code
        val rt = captureRoute.orEmpty().takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        return when (val ready = packManager.requireReadyPack(lang)) {
            is PackEnsureResult.Unavailable -> {
                SherpaResult(null, packUnavailable = true, abortMessage = ready.message)
            }
            is PackEnsureResult.Ready -> {
                val raw = engine.transcribe(audioFile, ready.pack, lang, captureRoute)
                // A null engine result counts as empty text. Annotations are stripped first, so a
                // transcript made only of them is treated as blank.
                val text = TranscriptionValidator.stripNonSpeechAnnotations(raw.orEmpty())
                if (text.isBlank()) {
                    log.pipeline(
                        runId,
                        "short_stt_sherpa",
                        "reason=empty_or_nonspeech text=${raw?.take(60)}$rt",
                    )
                    SherpaResult(null, false)
                } else if (TranscriptionValidator.isGarbled(text)) {
                    log.pipeline(
                        runId,
                        "short_stt_sherpa",
                        "reason=garbled text=${text.take(60)}$rt",
                    )
                    SherpaResult(null, false)
                } else {
                    log.pipeline(runId, "short_stt_sherpa", "text=${text.take(80)}$rt")
                    SherpaResult(text, false)
                }
            }
        }
    }
}
