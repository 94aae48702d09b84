/*
 * Stores each emitted guide sound mode in the view model's state, then reapplies the effective
 * mute.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode

import kotlinx.coroutines.flow.FlowCollector

internal class GuideSoundModeCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<GuideSoundMode> {
    override suspend fun emit(mode: GuideSoundMode) {
        with(viewModel) {
            _guideSoundMode.value = mode
            // This runs after the assignment, so any read of _guideSoundMode inside it sees the
            // new mode.
            applyEffectiveMute()
        }
    }
}
