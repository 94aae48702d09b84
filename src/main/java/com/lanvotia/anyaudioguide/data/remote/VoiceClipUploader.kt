/*
 * Checks a finished voice recording against opt-in settings and quality gates, then posts it to
 * the guide API as a multipart form with its capture and speech-presence metrics. The gate checks
 * and the file read run on the caller's thread. Only the HTTP request and its logging run in a
 * coroutine on the IO dispatcher. The caller gets nothing back, and the outcome is visible only
 * through the logger.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.os.Build
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.audio.RecordingStopReason
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.VoiceCaptureMetrics
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.audioCaptureContentType
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Uploads recorded voice clips with their capture and speech-presence metrics,
 * when clip retention and product-improvement opt-in are both enabled.
 */
@Singleton
class VoiceClipUploader @Inject constructor(
    private val auth: AuthRepository,
    private val http: AuthorizedHttp,
    private val clientConfig: ClientConfigRepository,
    private val log: AppLogger,
) {
    /**
     * The SupervisorJob keeps one failed upload from cancelling the scope, so later calls can
     * still launch. The scope lives as long as this singleton and is never cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns early when any gate fails. Otherwise it returns before the request finishes, so
     * callers never see the upload's result or its errors.
     */
    fun uploadAsync(
        file: File?,
        metrics: VoiceCaptureMetrics?,
        presence: SpeechPresenceAnalyzer.Result?,
        channel: String,
        tripId: Long?,
        messageId: Long? = null,
        transcript: String? = null,
        sherpaTranscript: String? = null,
        sttPath: String? = null,
    ) {
        if (!clientConfig.isVoiceClipRetain) return
        if (!clientConfig.isProductImprovementOptIn) return
        // A missing file stops here, and so does a tiny one: a 400-byte clip returns, while a
        // 512-byte clip passes.
        if (file == null || !file.exists() || file.length() < 512L) return
        // A null presence result does not block the upload. Only an analysis that reports no
        // likely speech does.
        if (presence != null && !presence.hasLikelySpeech) return
        val stop = metrics?.stopReason
        // Null metrics or a null stop reason pass this check, so only these two explicit stop
        // reasons skip the upload.
        if (stop == RecordingStopReason.Empty || stop == RecordingStopReason.DeadMic) return

        val snap = file
        val path = snap.absolutePath
        // The bytes are read before launching, so the upload carries the file's content as of this
        // call even if the file later changes or is deleted. A failed read drops the upload
        // silently.
        val bytes = runCatching { snap.readBytes() }.getOrNull() ?: return
        val name = snap.name

        scope.launch {
            try {
                val resp = http.post("${auth.apiRoot()}v1/guide/voice-clip") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                append("file", bytes, Headers.build {
                                    // The content type is worked out from the bare file name
                                    // alone, wrapped in a new File, not from the original path.
                                    append(HttpHeaders.ContentType, audioCaptureContentType(java.io.File(name)))
                                    append(HttpHeaders.ContentDisposition, "filename=\"$name\"")
                                })
                                append("channel", channel)
                                append("stop_reason", metrics?.stopReason?.name ?: "")
                                append(
                                    "voice_mode",
                                    when (metrics?.voiceMode) {
                                        VoiceInputMode.HandsFree -> "hands_free"
                                        VoiceInputMode.TapToSpeak -> "tap_to_speak"
                                        null -> ""
                                    },
                                )
                                // Absent metrics are sent as 0, 0.0 or an empty string rather than
                                // left out, so every one of these fields appears in each request.
                                append("silence_ms_setting", (metrics?.silenceMsSetting ?: 0L).toString())
                                // The presence analyzer's duration wins, then the capture metrics,
                                // then zero. With presence null and metrics.durationMs at 3200,
                                // the field is "3200".
                                append("duration_ms", (presence?.durationMs ?: metrics?.durationMs ?: 0L).toString())
                                append("peak_abs", (presence?.peakAbs ?: 0).toString())
                                append("rms", (presence?.rms ?: 0.0).toString())
                                append("avg_speech_rms", (presence?.avgSpeechRms ?: 0.0).toString())
                                append("avg_silence_rms", (presence?.avgSilenceRms ?: 0.0).toString())
                                append("speech_duty", (presence?.speechDutyCycle ?: 0.0).toString())
                                append("speech_run_ms", (presence?.speechRunMs ?: 0L).toString())
                                append("presence_reason", presence?.reason ?: "")
                                // Comparing with true turns a null presence result into "false"
                                // instead of "null".
                                append("has_likely_speech", (presence?.hasLikelySpeech == true).toString())
                                append("has_substantial_speech", (presence?.hasSubstantialSpeech == true).toString())
                                append("live_amp_p10", (metrics?.liveAmpP10 ?: 0).toString())
                                append("live_amp_p50", (metrics?.liveAmpP50 ?: 0).toString())
                                append("live_amp_p90", (metrics?.liveAmpP90 ?: 0).toString())
                                append("live_pct_ge_threshold", (metrics?.livePctGeThreshold ?: 0.0).toString())
                                append("noise_floor_est", (metrics?.noiseFloorEst ?: 0).toString())
                                append("speech_amp_threshold", (metrics?.speechAmpThreshold ?: 0).toString())
                                append("transcript", transcript ?: "")
                                append("sherpa_transcript", sherpaTranscript ?: "")
                                append("stt_path", sttPath ?: "")
                                append("device_model", Build.MODEL ?: "")
                                append("app_version", BuildConfig.VERSION_NAME)
                                append("mic_routed", metrics?.micRouted ?: "")
                                append("headset_out", (metrics?.headsetOut == true).toString())
                                // Trip and message IDs are sent only when positive, so null, zero
                                // or negative IDs leave the field out entirely.
                                if (tripId != null && tripId > 0L) {
                                    append("trip_id", tripId.toString())
                                }
                                if (messageId != null && messageId > 0L) {
                                    append("message_id", messageId.toString())
                                }
                            },
                        ),
                    )
                }
                // Both 201 and 200 count as success. Any other status is logged with the clip's
                // local path.
                if (resp.status != HttpStatusCode.Created && resp.status != HttpStatusCode.OK) {
                    log.ui("voice_clip_upload_http", "status=${resp.status.value} path=$path")
                } else {
                    log.ui(
                        "voice_clip_upload_ok",
                        "bytes=${bytes.size} reason=${metrics?.stopReason} ${metrics?.routeLog() ?: ""}",
                    )
                }
            } catch (t: Throwable) {
                // Any exception from building or sending the request is logged as a network
                // warning carrying only its message, and is not rethrown.
                log.warn(AppLogger.Area.NETWORK, "voice_clip_upload_fail", t.message.orEmpty())
            }
        }
    }
}
