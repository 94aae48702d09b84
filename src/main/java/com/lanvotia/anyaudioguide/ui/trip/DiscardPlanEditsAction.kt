/*
 * Exposes the view model's discard of plan edits as a no-argument callback object.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class DiscardPlanEditsAction(
    private val viewModel: CreateTourViewModel
) : () -> Unit {
    override fun invoke() = viewModel.discardPlanEdits()
}
