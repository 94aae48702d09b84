/*
 * Wraps the view model's load of all saved tours as a no-argument function value.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

private class LoadAllSavedTours(
    private val viewModel: GuideViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadAllSavedTours()
    }
}
