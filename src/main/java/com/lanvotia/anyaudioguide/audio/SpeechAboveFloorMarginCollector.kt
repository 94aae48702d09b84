package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.FlowCollector

/** Re-assigns the recorder's floor margin each time the setting changes. */
internal class SpeechAboveFloorMarginCollector(
    private val recorder: AudioRecorder,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Each value overwrites the previous one, so only the latest setting applies.
        recorder.speechAboveFloorMargin = value
    }
}
