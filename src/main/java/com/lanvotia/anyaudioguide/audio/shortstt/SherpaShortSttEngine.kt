/*
 * Transcribes short speech clips on the device with a sherpa-onnx Whisper offline recognizer,
 * taking either an audio file decoded to mono float PCM or samples already in memory. Both entry
 * points hold one mutex, switch to the Default dispatcher, make sure a recognizer matching the
 * pack and language is loaded, then run one decode on a fresh stream. The recognizer and the pack
 * and language it was built for are shared state; release clears them without taking the lock.
 * Exceptions are logged and returned as null.
 */
package com.lanvotia.anyaudioguide.audio.shortstt

import com.lanvotia.anyaudioguide.logging.AppLogger
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SherpaShortSttEngine @Inject constructor(
    private val pcmDecoder: AudioPcmDecoder,
    private val packManager: ShortSttPackManager,
    private val log: AppLogger,
) {
    /**
     * Keeps two transcriptions from using or rebuilding the single recognizer at the same time.
     */
    private val mutex = Mutex()
    private var recognizer: OfflineRecognizer? = null
    /**
     * With loadedLanguage, records what the current recognizer was built for, so ensureRecognizer
     * can skip reloading.
     */
    private var loadedPackId: String? = null
    private var loadedLanguage: String? = null

    suspend fun transcribe(
        audioFile: File,
        pack: ShortSttPack,
        languageCode: String,
        captureRoute: String? = null,
    ): String? = mutex.withLock {
        withContext(Dispatchers.Default) {
            runCatching {
                ensureRecognizer(pack, languageCode)
                // A failed decode returns null from the whole block directly, so it is not logged
                // as an error.
                val decoded = pcmDecoder.decodeMonoFloat(audioFile) ?: return@withContext null
                decodePcmLocked(decoded.samples, decoded.sampleRate, languageCode, captureRoute)
            }.getOrElse { throwable ->
                log.pipeline(
                    runId = null,
                    event = "short_stt_local",
                    details = "error=${throwable.javaClass.simpleName}:${throwable.message}",
                )
                null
            }
        }
    }

    suspend fun transcribePcm(
        samples: FloatArray,
        sampleRate: Int,
        pack: ShortSttPack,
        languageCode: String,
    ): String? {
        // Empty input or a non-positive rate returns null before the lock, so no model is loaded
        // for it.
        if (samples.isEmpty() || sampleRate <= 0) return null
        return mutex.withLock {
            withContext(Dispatchers.Default) {
                runCatching {
                    ensureRecognizer(pack, languageCode)
                    decodePcmLocked(samples, sampleRate, languageCode)
                }.getOrElse { throwable ->
                    log.pipeline(
                        runId = null,
                        event = "short_stt_pcm",
                        details = "error=${throwable.javaClass.simpleName}:${throwable.message}",
                    )
                    null
                }
            }
        }
    }

    private fun decodePcmLocked(
        samples: FloatArray,
        sampleRate: Int,
        languageCode: String,
        captureRoute: String? = null,
    ): String? {
        // Returns null if no recognizer exists; both callers run ensureRecognizer first.
        val r = recognizer ?: return null
        val stream = r.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            r.decode(stream)
            val text = r.getResult(stream).text.trim()
            // A route such as "mic" is appended to the log as " mic"; a null or blank route adds
            // nothing.
            val route = captureRoute?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
            log.pipeline(
                runId = null,
                event = "short_stt_local",
                details = "lang=$languageCode text=${text.take(80)}$route",
            )
            // A blank transcript becomes null, so callers see the same value for no speech and for
            // failure.
            return text.ifBlank { null }
        } finally {
            // Frees the native stream even when decoding throws.
            stream.release()
        }
    }

    fun release() {
        recognizer?.release()
        recognizer = null
        loadedPackId = null
        loadedLanguage = null
    }

    private fun ensureRecognizer(pack: ShortSttPack, languageCode: String) {
        val dir = packManager.packDir(pack.id)
        // File names come from the pack's file map, with the tiny model names used when a key is
        // absent.
        val encoder = File(dir, pack.files["encoder"] ?: "tiny-encoder.int8.onnx").absolutePath
        val decoder = File(dir, pack.files["decoder"] ?: "tiny-decoder.int8.onnx").absolutePath
        val tokens = File(dir, pack.files["tokens"] ?: "tiny-tokens.txt").absolutePath
        // A blank code becomes "en", and this value is the one cached, so "" and "en" reuse one
        // recognizer.
        val lang = languageCode.ifBlank { "en" }

        // For example, the same pack with "en" then "de" rebuilds the recognizer, while "en" twice
        // reuses it.
        if (recognizer != null && loadedPackId == pack.id && loadedLanguage == lang) return

        // The old native recognizer is freed before the new one is built.
        recognizer?.release()
        recognizer = null

        val config = OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = encoder,
                    decoder = decoder,
                    language = lang,
                    task = "transcribe",
                ),
                numThreads = 2,
                provider = "cpu",
                modelType = "whisper",
                tokens = tokens,
            ),
        )
        recognizer = OfflineRecognizer(assetManager = null, config = config)
        loadedPackId = pack.id
        loadedLanguage = lang
        log.pipeline(
            runId = null,
            event = "short_stt_init",
            details = "pack=${pack.id} lang=$lang",
        )
    }
}
