/*
 * Forwards each edited TourDraft to the view model's updateReviewDraft through a (TourDraft) ->
 * Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class UpdateReviewDraftAction(
    private val viewModel: CreateTourViewModel
) : (TourDraft) -> Unit {
    override fun invoke(draft: TourDraft) = viewModel.updateReviewDraft(draft)
}
