package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.FlowCollector

/** Asks the recorder to reroute on every emitted value. */
internal class RerouteRequestCollector(
    private val recorder: AudioRecorder,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emitted string is ignored; any emission triggers a reroute request.
        recorder.maybeRequestReroute()
    }
}
