// Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), which no registry serves.
// It holds only the members the app calls and runs no model: every result is empty text, so the
// app's on-device speech recognition reports nothing and the server transcription is used.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "en",
    var task: String = "transcribe",
)

data class OfflineModelConfig(
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
    var tokens: String = "",
)

data class OfflineRecognizerConfig(
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

data class OfflineRecognizerResult(val text: String)

class OfflineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = Unit

    fun release() = Unit
}

class OfflineRecognizer(
    assetManager: AssetManager? = null,
    val config: OfflineRecognizerConfig,
) {
    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) = Unit

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(text = "")

    fun release() = Unit
}
