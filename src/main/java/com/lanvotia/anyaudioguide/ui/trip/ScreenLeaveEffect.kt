package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.DisposableEffectResult
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel

/**
 * Notifies the view model when Quick Start leaves composition.
 */
internal class ScreenLeaveEffect(
    private val viewModel: QuickStartViewModel,
) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, not only on leaving.
     */
    override fun dispose() {
        viewModel.onScreenLeave()
    }
}
