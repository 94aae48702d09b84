/*
 * Exposes the view model's save of the review plan as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class SaveReviewPlanAction(
    private val viewModel: CreateTourViewModel
) : () -> Unit {
    override fun invoke() = viewModel.saveReviewPlan()
}
