package com.lanvotia.anyaudioguide.audio

/**
 * Play/Pause button behavior for the headset:
 * - Audio playing → tap **pauses**.
 * - Audio paused (file on disk) → tap **resumes**; mic does not open.
 * - Otherwise → toggle mic.
 */
object HeadsetButtonPolicy {

    enum class Action { PausePlayback, ResumePlayback, ToggleMic }

    /**
     * @param audioPath non-blank when a saved recording exists on disk (resume target).
     * @param isPlaying true while audio is actively playing.
     */
    fun action(audioPath: String?, isPlaying: Boolean): Action {
        // Without a saved recording, isPlaying is ignored and the mic always toggles.
        if (audioPath.isNullOrBlank()) return Action.ToggleMic
        return if (isPlaying) Action.PausePlayback else Action.ResumePlayback
    }
}
