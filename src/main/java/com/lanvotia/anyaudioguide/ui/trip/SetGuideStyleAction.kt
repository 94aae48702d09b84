/*
 * Passes a chosen GuideStylePrefs value straight to the view model's setGuideStyle through a
 * (GuideStylePrefs) -> Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class SetGuideStyleAction(
    private val viewModel: CreateTourViewModel
) : (GuideStylePrefs) -> Unit {
    override fun invoke(style: GuideStylePrefs) = viewModel.setGuideStyle(style)
}
