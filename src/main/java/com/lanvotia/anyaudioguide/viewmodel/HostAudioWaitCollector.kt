/*
 * For each non-null host message id, logs the wait and asks playback sync to re-check local
 * messages. Null emissions are ignored.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class HostAudioWaitCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Long?> {

    override suspend fun emit(value: Long?) {
        val hostMid = value ?: return
        viewModel.log.ui("insync_waiting_host_audio", "serverMessageId=$hostMid")
        viewModel.tourPlaybackSync.onLocalMessagesUpdated()
    }
}
