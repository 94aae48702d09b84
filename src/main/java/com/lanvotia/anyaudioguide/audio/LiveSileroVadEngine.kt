/*
 * Prepares the Silero voice-activity model and opens detector sessions that take live float audio
 * at 16 kHz. ensureModel copies the bundled model from the app assets into private storage and
 * caches the file. openSession calls it, builds a detector config around that file and wraps the
 * detector in a Session. A Session gathers incoming samples into fixed 512-sample windows, feeds
 * each full window to the detector and exposes the latest speech flag. Its methods are
 * synchronized, and after release it ignores further audio and flushes.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LiveSileroVadEngine @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
) {
    companion object {
        const val SAMPLE_RATE = 16000
        const val WINDOW_SIZE = 512
        private const val MODEL_FILE_NAME = "silero_vad.int8.onnx"
        private const val ASSET_PATH = "vad/$MODEL_FILE_NAME"
    }

    /**
     * Cached model file, set only after a successful check or copy; it is read first on every
     * ensureModel call so the asset is not copied again.
     */
    private val modelFileRef = AtomicReference<File?>(null)

    fun ensureModel(): File? {
        // The cached file is reused only while it still exists and is over 1024 bytes; otherwise
        // the file on disk is checked again below.
        modelFileRef.get()?.let { if (it.exists() && it.length() > 1024L) return it }
        return try {
            val dir = File(context.filesDir, "vad").apply { mkdirs() }
            val target = File(dir, MODEL_FILE_NAME)
            // Copy the bundled model out of the assets unless a usable copy already exists.
            if (!target.exists() || target.length() < 1024L) {
                context.assets.open(ASSET_PATH).use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // This is reached only when any needed copy succeeded, so a failed attempt leaves the
            // cache empty and the next call tries again.
            modelFileRef.set(target)
            log.audio(
                "silero_vad_model_ready",
                "path=${target.absolutePath} bytes=${target.length()}",
            )
            target
        } catch (t: Throwable) {
            log.error(AppLogger.Area.AUDIO, "silero_vad_model_failed", t.message.orEmpty(), t)
            // Any failure, such as a missing asset, yields null, which openSession turns into a
            // null session.
            null
        }
    }

    fun openSession(minSilenceSec: Float = 0.2f, threshold: Float = 0.5f): Session? {
        val model = ensureModel() ?: return null
        return try {
            // minSilenceSec is clamped to 0.1..2 s in the config, so 0.05 becomes 0.1 and 3
            // becomes 2; threshold is passed unchanged.
            val vadConfig = VadModelConfig(
                sileroVadModelConfig = SileroVadModelConfig(
                    model = model.absolutePath,
                    threshold = threshold,
                    minSilenceDuration = minSilenceSec.coerceIn(0.1f, 2f),
                    minSpeechDuration = 0.15f,
                    windowSize = WINDOW_SIZE,
                    maxSpeechDuration = 30f,
                ),
                sampleRate = SAMPLE_RATE,
                numThreads = 1,
                provider = "cpu",
                debug = false,
            )
            val vad = Vad(config = vadConfig)
            log.audio(
                "silero_vad_session_open",
                "window=$WINDOW_SIZE thr=$threshold minSil=$minSilenceSec",
            )
            Session(vad = vad, windowSize = WINDOW_SIZE)
        } catch (t: Throwable) {
            log.error(AppLogger.Area.AUDIO, "silero_vad_session_failed", t.message.orEmpty(), t)
            null
        }
    }

    class Session(
        private val vad: Vad,
        val windowSize: Int,
    ) {
        /**
         * Holds samples until a full window is ready; remainderCount is how many leading slots are
         * filled, and it is always below windowSize between calls.
         */
        private val remainder = FloatArray(windowSize)
        private var remainderCount = 0
        private var released = false

        @Volatile
        var speechDetected: Boolean = false
            private set

        @Synchronized
        fun accept(samples: FloatArray, offset: Int = 0, count: Int = samples.size - offset): Boolean {
            // After release the detector is not touched and the last known flag is returned.
            if (released) return speechDetected
            var i = offset
            var left = count
            while (left > 0) {
                // With 512-sample windows, calls of 300 then 300 samples work like this: the first
                // only buffers 300, and the second tops up 212, feeds one window and leaves 88
                // buffered.
                val need = windowSize - remainderCount
                val n = minOf(need, left)
                samples.copyInto(remainder, remainderCount, i, i + n)
                remainderCount += n
                i += n
                left -= n
                if (remainderCount == windowSize) {
                    // A copy is handed over, so refilling remainder on the next pass never touches
                    // the array given to the detector.
                    vad.acceptWaveform(remainder.copyOf())
                    speechDetected = vad.isSpeechDetected()
                    remainderCount = 0
                }
            }
            return speechDetected
        }

        @Synchronized
        fun flush() {
            if (released) return
            vad.flush()
            speechDetected = vad.isSpeechDetected()
        }

        @Synchronized
        fun release() {
            if (released) return
            released = true
            // A failure while releasing the native detector is swallowed, and released stays true
            // either way.
            runCatching { vad.release() }
        }
    }
}
