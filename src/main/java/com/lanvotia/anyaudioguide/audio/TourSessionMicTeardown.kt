package com.lanvotia.anyaudioguide.audio

/** Which guide mic resources to release: the held guide recording and/or the guide pipeline. */
data class TourSessionMicTeardown(
    val discardGuideMic: Boolean,
    val cancelGuidePipeline: Boolean,
)
