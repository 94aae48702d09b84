package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.logging.AppLogger

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single-owner voice session around [AudioRecorder].
 *
 * Contract:
 * - At most one [currentOwner]; [claim] by a new owner stops the previous owner's capture.
 * - [release] stops capture and releases the Bluetooth mic route.
 * - [start]/[stop] require the caller to own the session.
 */
@Singleton
class VoiceSessionController @Inject constructor(
    private val audioRecorder: AudioRecorder,
    private val log: AppLogger,
) {
    private val activeOwner = AtomicReference<String?>(null)
    /**
     * Holds this preset before the first claim; release leaves the last claimed config in place.
     */
    private val activeConfig = AtomicReference(VoiceSessionConfig.ActiveTripTapToSpeak)

    val recordingProgress: StateFlow<RecordingProgress?> = audioRecorder.recordingProgress
    val recordingEvents: SharedFlow<RecordingEvent> = audioRecorder.recordingEvents
    val isRecording: Boolean get() = audioRecorder.isRecording()
    val lastCaptureMetrics: VoiceCaptureMetrics? get() = audioRecorder.lastCaptureMetrics

    /** Active cueProfile/mode policy for the current owner (valid only while that owner holds). */
    fun activeConfig(): VoiceSessionConfig = activeConfig.get()

    /**
     * Active capture mode reported by the recorder.
     */
    fun activeMode(): VoiceInputMode? = audioRecorder.activeMode()

    fun currentOwner(): String? = activeOwner.get()

    fun isHeldBy(ownerId: String): Boolean = activeOwner.get() == ownerId

    /**
     * Take exclusive ownership. If another owner is still recording, stop its capture first.
     */
    fun claim(ownerId: String, config: VoiceSessionConfig) {
        // Ownership moves before the old capture is stopped, so from here the previous owner's
        // start and stop fail requireOwner and only discard stays quiet for it.
        val previous = activeOwner.getAndSet(ownerId)
        activeConfig.set(config)
        // A re-claim by the same owner only swaps the config and never stops a running capture.
        if (previous != null && previous != ownerId && audioRecorder.isRecording()) {
            log.audio("voice_session_reclaim", "from=$previous to=$ownerId")
            audioRecorder.stop()
        }
        log.audio(
            "voice_session_claim",
            "owner=$ownerId mode=${config.mode} silenceMs=${config.silenceMs} cues=${config.cueProfile}",
        )
    }

    /** Release ownership and tear down the session (stop if recording, release the Bluetooth mic route). */
    fun release(ownerId: String) {
        // Only the current holder can release, so a stale owner cannot stop the new owner's
        // capture or drop its Bluetooth route.
        while (true) {
            val current = activeOwner.get()
            if (current != ownerId) return
            if (activeOwner.compareAndSet(current, null)) break
        }
        if (audioRecorder.isRecording()) {
            audioRecorder.stop()
        }
        audioRecorder.releaseBluetoothMicRoute()
        log.audio("voice_session_release", "owner=$ownerId")
    }

    /** Begin capture for [ownerId]. Throws if [ownerId] does not hold the session. */
    fun start(ownerId: String): File {
        requireOwner(ownerId)
        // Mode and silence are read when capture starts, so a re-claim changes the next capture,
        // not one already running.
        val config = activeConfig.get()
        return audioRecorder.start(config.mode, config.silenceMs)
    }

    fun stop(ownerId: String): File? {
        requireOwner(ownerId)
        return audioRecorder.stop()
    }

    /** Stop capture without throwing when [ownerId] already lost ownership (lifecycle cleanup). */
    fun discard(ownerId: String) {
        if (activeOwner.get() != ownerId) return
        if (audioRecorder.isRecording()) {
            audioRecorder.stop()
        }
    }

    private fun requireOwner(ownerId: String) {
        check(activeOwner.get() == ownerId) {
            "Voice session not claimed by $ownerId (holder=${activeOwner.get()})"
        }
    }
}
