package com.lanvotia.anyaudioguide.audio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the Sherpa confirm on the trailing audio and then either extends the
 * silence window or commits a Silence stop, using values captured at launch.
 */
internal class SilenceConfirmCheck(
    private val recorder: AudioRecorder,
    private val trailing: FloatArray,
    private val sampleRate: Int,
    private val ampSnap: Int,
    private val holdSnap: Int,
    private val floorSnap: Int,
    private val lastTextSnap: String,
    private val extendsSnap: Int,
    private val silenceStartedAtMs: AtomicReference<Long?>,
    private val confirmInFlight: AtomicBoolean,
    private val elapsedSnap: Long,
    private val silenceSnap: Long,
    private val lastConfirmText: AtomicReference<String>,
    private val sherpaExtends: AtomicInteger,
) {
    suspend fun run() {
        // Judges the values captured at launch, not the recorder's live fields, so the verdict
        // matches the trailing audio.
        val commit = recorder.evaluateSherpaConfirm(
            trailing, sampleRate,
            ampSnap, holdSnap, floorSnap,
            lastTextSnap, extendsSnap,
        )
        // A stop was requested while the confirm was running.
        if (recorder.stopRequested.get()) return
        // Checked after the stop flag, so a requested stop wins even if speech resumed.
        val vad = recorder.vadSession
        if (vad != null && vad.speechDetected) {
            // Speech detected meanwhile: the confirm is stale, re-arm the window.
            silenceStartedAtMs.set(null)
            // Both reset together so the next silence starts a fresh window.
            confirmInFlight.set(false)
            return
        }
        if (!commit.commit) {
            // Extend: re-arm the window with the recognized text as the new baseline.
            lastConfirmText.set(commit.newConfirmText)
            // Set, not incremented: the count comes from the confirm result.
            sherpaExtends.set(commit.extends)
            silenceStartedAtMs.set(null)
            confirmInFlight.set(false)
            recorder.log.audio(
                "recorder_silence_extended",
                "extends=${commit.extends} detail=${commit.detail}",
            )
            return
        }
        // Mixes values captured at launch with live recorder fields read now.
        recorder.log.audio(
            "recorder_silence_detected",
            "elapsedMs=$elapsedSnap speechMs=${recorder.speechMsAccumulated} " +
                "amp=$ampSnap floor=${recorder.noiseFloorEst} ambient=${recorder.ambientEst} " +
                "thr=${recorder.speechThresholdUsed} hold=$holdSnap mode=${recorder.activeMode} " +
                "silenceMs=$silenceSnap eot=${recorder.eotEngine} confirm=${commit.detail}",
        )
        // Without an active mode, nothing is emitted and capture is not stopped.
        val mode = recorder.activeMode ?: return
        // pendingStopReason committed => fire the event.
        recorder.pendingStopReason = RecordingStopReason.Silence
        recorder._recordingEvents.emit(RecordingEvent(mode, RecordingStopReason.Silence))
        // Stop the capture loop once the event has been emitted.
        recorder.stopRequested.set(true)
    }
}
