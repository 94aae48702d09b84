/*
 * Reasons a recording ended: silence, empty capture, dead mic, max duration, manual stop.
 */
package com.lanvotia.anyaudioguide.audio

enum class RecordingStopReason {
    Silence,
    Empty,
    DeadMic,
    MaxDuration,
    Manual,
}
