/*
 * Bundles statistics from one voice recording, such as the stop reason, duration, amplitude
 * percentiles and speech detection, into one value.
 */
package com.lanvotia.anyaudioguide.audio

data class VoiceCaptureMetrics(
    val stopReason: RecordingStopReason?,
    val voiceMode: VoiceInputMode?,
    val silenceMsSetting: Long,
    val durationMs: Long,
    val speechAmpThreshold: Int,
    val noiseFloorEst: Int,
    val liveAmpP10: Int,
    val liveAmpP50: Int,
    val liveAmpP90: Int,
    val livePctGeThreshold: Double,
    val hadSpeech: Boolean,
    val speechMsAccumulated: Long,
    val micRouted: String = "none",
    val headsetOut: Boolean = false,
) {
    /**
     * Formats only the mic routing fields as a log fragment, e.g. "routed=none headsetOut=no" with
     * the defaults.
     */
    fun routeLog(): String =
        "routed=$micRouted headsetOut=${if (headsetOut) "yes" else "no"}"
}
