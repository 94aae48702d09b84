package com.lanvotia.anyaudioguide.audio

/**
 * Immutable voice-session policy. Screens pick one of the presets below.
 */
data class VoiceSessionConfig(
    val mode: VoiceInputMode,
    val silenceMs: Long = mode.silenceDurationMs,
    val ignoreEmptyRecordings: Boolean = mode == VoiceInputMode.HandsFree,
    val autoRestartWhenIdle: Boolean = mode == VoiceInputMode.HandsFree,
    val cueProfile: VoiceCueProfile = when (mode) {
        /**
         * Cue profile follows the mode unless a preset overrides it, as ActiveTripHandsFree does
         * to keep hands-free behaviour with Guide cues.
         */
        VoiceInputMode.HandsFree -> VoiceCueProfile.Interview
        VoiceInputMode.TapToSpeak -> VoiceCueProfile.Guide
    },
) {
    companion object {
        /** Interview capture in hands-free mode, all other settings from the mode defaults. */
        val InterviewHandsFree = VoiceSessionConfig(
            mode = VoiceInputMode.HandsFree,
        )

        /**
         * Differs from the TapToSpeak mode defaults only in using Interview cues; the explicit
         * silence, empty-recording and restart values match those defaults.
         */
        val InterviewTapToSpeak = VoiceSessionConfig(
            mode = VoiceInputMode.TapToSpeak,
            silenceMs = VoiceInputMode.TapToSpeak.silenceDurationMs,
            ignoreEmptyRecordings = false,
            autoRestartWhenIdle = false,
            cueProfile = VoiceCueProfile.Interview,
        )

        /** On-trip mic: tap to speak, no automatic restart. */
        val ActiveTripTapToSpeak = VoiceSessionConfig(
            mode = VoiceInputMode.TapToSpeak,
            silenceMs = 5_000L,
            ignoreEmptyRecordings = false,
            autoRestartWhenIdle = false,
            cueProfile = VoiceCueProfile.Guide,
        )

        /**
         * On-trip hands-free capture with guide cues.
         */
        val ActiveTripHandsFree = VoiceSessionConfig(
            mode = VoiceInputMode.HandsFree,
            cueProfile = VoiceCueProfile.Guide,
        )
    }
}
