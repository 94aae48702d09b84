/*
 * Passes each tour start intro trigger to the view model's maybe-play check for the tour start
 * intro.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TourStartIntroCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<GuideViewModel.TourStartIntroTrigger> {
    override suspend fun emit(trigger: GuideViewModel.TourStartIntroTrigger) {
        viewModel.maybePlayTourStartIntro(trigger)
    }
}
