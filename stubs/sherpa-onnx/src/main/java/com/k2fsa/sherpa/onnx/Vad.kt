// Stand-in for sherpa-onnx's voice activity detector (com.k2fsa.sherpa.onnx.Vad), which no
// registry serves. It loads no Silero model: a window counts as speech when its RMS level is above
// the configured threshold scaled to the 0..1 sample range.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5f,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var debug: Boolean = false,
)

class Vad(
    assetManager: AssetManager? = null,
    var config: VadModelConfig,
) {
    private var speech = false

    fun acceptWaveform(samples: FloatArray) {
        if (samples.isEmpty()) return
        val rms = sqrt(samples.sumOf { (it * it).toDouble() } / samples.size)
        speech = rms > config.sileroVadModelConfig.threshold * RMS_AT_FULL_THRESHOLD
    }

    fun isSpeechDetected(): Boolean = speech

    fun flush() = Unit

    fun release() = Unit

    private companion object {
        const val RMS_AT_FULL_THRESHOLD = 0.04
    }
}
