/*
 * Adapts the view model's setScale to a one-argument callback taking the new scale.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel

class SetScaleAction(
    private val viewModel: ProfilePhotoViewModel,
) : (Float) -> Unit {
    override fun invoke(scale: Float) {
        viewModel.setScale(scale)
    }
}
