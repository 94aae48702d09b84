/*
 * Applies each emitted sound mode through the view model, always passing false for both flag
 * arguments.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import kotlinx.coroutines.flow.FlowCollector

internal class SoundModeCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<GuideSoundMode> {
    override suspend fun emit(mode: GuideSoundMode) {
        viewModel.applySoundMode(mode, false, false)
    }
}
