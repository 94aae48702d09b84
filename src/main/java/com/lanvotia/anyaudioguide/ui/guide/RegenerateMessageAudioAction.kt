/*
 * A (Long) -> Unit callback that calls regenerateMessageAudio for the given id, always with
 * playWhenReady set to true.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

private class RegenerateMessageAudioAction(
    private val viewModel: GuideViewModel,
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        viewModel.regenerateMessageAudio(messageId, playWhenReady = true)
    }
}
