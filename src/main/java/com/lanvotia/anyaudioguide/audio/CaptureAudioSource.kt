/*
 * Pairs each supported capture choice with its MediaRecorder audio source constant and a short
 * label for log output.
 */
package com.lanvotia.anyaudioguide.audio

import android.media.MediaRecorder

enum class CaptureAudioSource(
    val audioSource: Int,
    val logName: String,
) {
    Mic(
        audioSource = MediaRecorder.AudioSource.MIC,
        logName = "mic",
    ),
    VoiceRecognition(
        audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION,
        logName = "voice_recognition",
    ),
}
