/*
 * Decides whether a recorded clip likely holds speech. It decodes the clip to mono floats, scales
 * them to the 16-bit range and measures RMS over 20 ms frames. From the frame levels it derives a
 * noise floor, a speech threshold, the share of speech frames, the longest speech run and the
 * loudest 300 ms window. It then checks these against the gates in a fixed order, and the first
 * failing gate names the reason. Each result, including the one for undecodable clips, is also
 * published on lastResult.
 */
package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.audio.shortstt.AudioPcmDecoder
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local check of a recorded clip before it goes to speech recognition: loudness, the share of
 * 20 ms frames above the speech level, and the longest speech run, judged against [PresenceGates].
 * Levels are on the 16-bit sample scale.
 */
@Singleton
class SpeechPresenceAnalyzer @Inject constructor() {
    data class Result(
        val hasLikelySpeech: Boolean,
        val hasSubstantialSpeech: Boolean,
        /** Which gate decided: "ok", "short_band", "too_quiet", "no_onset", "low_duty", "short_run", "undecodable". */
        val reason: String,
        val durationMs: Long,
        val peakAbs: Int,
        val rms: Double,
        val speechDutyCycle: Float,
        val speechRunMs: Long,
        val avgSpeechRms: Double,
        val avgSilenceRms: Double,
    )

    private val decoder = AudioPcmDecoder()
    private val _lastResult = MutableStateFlow<Result?>(null)

    /** The most recent analysis, for the debug tools. */
    val lastResult: StateFlow<Result?> = _lastResult.asStateFlow()

    fun analyze(audioFile: File, gates: PresenceGates = DEFAULT_GATES): Result {
        val pcm = decoder.decodeMonoFloat(audioFile)
        // A clip that cannot be decoded here is left to the server's recognition.
        val result = if (pcm == null || pcm.samples.isEmpty() || pcm.sampleRate <= 0) {
            // Both flags are true so the clip still goes on; all the measures are zero.
            Result(true, true, "undecodable", 0L, 0, 0.0, 0f, 0L, 0.0, 0.0)
        } else {
            analyzeSamples(pcm.samples, pcm.sampleRate, gates)
        }
        _lastResult.value = result
        return result
    }

    private fun analyzeSamples(samples: FloatArray, sampleRate: Int, gates: PresenceGates): Result {
        // For example, 48,000 samples at 16,000 Hz give 3,000 ms.
        val durationMs = samples.size * 1000L / sampleRate
        // At 16,000 Hz a frame is 320 samples. The last frame may be shorter and is averaged over
        // its own length.
        val frameLen = (sampleRate * FRAME_MS / 1000).coerceAtLeast(1)
        val frameRms = ArrayList<Double>()
        var peak = 0
        var sumSq = 0.0
        var i = 0
        while (i < samples.size) {
            val end = minOf(i + frameLen, samples.size)
            var frameSq = 0.0
            for (j in i until end) {
                // Scaled to 16-bit units so the levels compare directly with the gate values.
                val v = samples[j] * Short.MAX_VALUE
                val a = abs(v).toInt()
                if (a > peak) peak = a
                frameSq += v.toDouble() * v
            }
            sumSq += frameSq
            frameRms += sqrt(frameSq / (end - i))
            i = end
        }
        val rms = sqrt(sumSq / samples.size)
        // The speech level sits well above the quietest tenth of the frames (the noise floor).
        val noiseFloor = frameRms.sorted()[frameRms.size / 10]
        // The threshold is three times the floor but never below 400. A floor of 200 gives 600,
        // and a floor of 100 gives 400.
        val speechLevel = maxOf(MIN_SPEECH_FRAME_RMS, noiseFloor * SPEECH_OVER_FLOOR)
        val speech = frameRms.map { it >= speechLevel }
        val speechFrames = speech.count { it }
        var run = 0
        var longestRun = 0
        speech.forEach { s ->
            run = if (s) run + 1 else 0
            if (run > longestRun) longestRun = run
        }
        // For example, 12 consecutive speech frames give 240 ms.
        val speechRunMs = longestRun.toLong() * FRAME_MS
        val duty = speechFrames.toFloat() / frameRms.size
        // The onset window is the loudest stretch of ONSET_FRAMES frames.
        val window = minOf(ONSET_FRAMES, frameRms.size)
        // Every start position is tried. A window's level is the root of the mean of its squared
        // frame RMS values.
        val onsetRms = (0..frameRms.size - window).maxOf { start ->
            sqrt((start until start + window).sumOf { frameRms[it] * frameRms[it] } / window)
        }
        // The average of an empty list is NaN, so a clip with no speech frames (or, on the next
        // line, no silence frames) reports 0.0.
        val avgSpeech = frameRms.filterIndexed { k, _ -> speech[k] }.average().takeIf { !it.isNaN() } ?: 0.0
        val avgSilence = frameRms.filterIndexed { k, _ -> !speech[k] }.average().takeIf { !it.isNaN() } ?: 0.0

        // With the defaults, this covers clips up to 1.5 s with a peak of at least 2,500 and a
        // speech run of at least 100 ms. Such clips skip the duty and run gates.
        val shortBand = durationMs <= gates.minShortBandDurationMs &&
            peak >= gates.minShortBandPeak && speechRunMs >= gates.minShortBandSpeechRunMs
        // Order matters: the loudness and onset checks come before short_band, so a quiet short
        // clip is still rejected as too_quiet or no_onset.
        val reason = when {
            peak < gates.minPeak || rms < gates.minRms -> "too_quiet"
            peak < gates.speechWindowPeak || onsetRms < gates.speechWindowRms -> "no_onset"
            shortBand -> "short_band"
            duty < gates.minDutyCycle -> "low_duty"
            speechRunMs < gates.minSpeechRunMs -> "short_run"
            else -> "ok"
        }
        // Only ok and short_band count as likely speech.
        val likely = reason == "ok" || reason == "short_band"
        // With the defaults, substantial also needs a 400 ms run and a peak of 3,000. For example,
        // a short_band clip with a 200 ms run is likely but not substantial.
        val substantial = likely && speechRunMs >= gates.minSubstantialSpeechRunMs &&
            peak >= gates.minSubstantialPeak
        return Result(likely, substantial, reason, durationMs, peak, rms, duty, speechRunMs, avgSpeech, avgSilence)
    }

    companion object {
        const val FRAME_MS = 20
        private const val ONSET_FRAMES = 15
        private const val MIN_SPEECH_FRAME_RMS = 400.0
        private const val SPEECH_OVER_FLOOR = 3.0

        /**
         * Thresholds on the 16-bit sample scale, used when analyze is called without gates.
         */
        val DEFAULT_GATES = PresenceGates(
            speechWindowPeak = 1_500,
            speechWindowRms = 350.0,
            minPeak = 1_200,
            minRms = 120.0,
            minDutyCycle = 0.06f,
            minSpeechRunMs = 160L,
            minSubstantialSpeechRunMs = 400L,
            minSubstantialPeak = 3_000,
            minShortBandPeak = 2_500,
            minShortBandSpeechRunMs = 100L,
            minShortBandDurationMs = 1_500L,
        )
    }
}
