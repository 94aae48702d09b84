package com.lanvotia.anyaudioguide.audio

/** Audio cues for UI stages. */
enum class StageCue {
    LISTEN_START,
    PROCESSING,
    THINKING,
    PREPARING_TICK,
    BUILDING,
    READY,
    ERROR,
    WARNING_TICK,
    PHOTO_SNAP,
}
