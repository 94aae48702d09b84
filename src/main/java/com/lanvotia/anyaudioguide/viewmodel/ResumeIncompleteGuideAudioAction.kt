/*
 * Rebuilds the player's playlist for a given audio path, but only while the player still holds
 * that path.
 */
package com.lanvotia.anyaudioguide.viewmodel

class ResumeIncompleteGuideAudioAction(
    private val model: GuideViewModel,
    private val path: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Does nothing if the player has moved to a different audio path.
        if (model.guideAudioPlayer.state.value.audioPath == path) {
            model.guideAudioPlayer.reconcilePlaylist(path)
        }
    }
}
