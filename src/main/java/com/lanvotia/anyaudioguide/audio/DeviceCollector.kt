/*
 * On each audio I/O snapshot, points the player at whatever output device the router currently
 * resolves.
 */
package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceCollector(
    private val audioPlayer: InlineAudioPlayer,
) : FlowCollector<AudioIoSnapshot> {
    override suspend fun emit(value: AudioIoSnapshot) {
        // The emitted snapshot is unused; the router is asked afresh on every emission.
        audioPlayer.player.setPreferredAudioDevice(audioPlayer.audioIoRouter.resolveOutputDevice())
    }
}
