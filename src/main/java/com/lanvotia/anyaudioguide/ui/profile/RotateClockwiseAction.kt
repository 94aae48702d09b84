/*
 * Wraps the view model's clockwise rotation as a no-argument callback for the UI.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel

class RotateClockwiseAction(
    private val viewModel: ProfilePhotoViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rotateClockwise()
    }
}
