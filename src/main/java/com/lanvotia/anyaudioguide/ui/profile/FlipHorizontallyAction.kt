/*
 * Wraps the view model's horizontal flip as a no-argument callback for the UI.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel

class FlipHorizontallyAction(
    private val viewModel: ProfilePhotoViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.flipHorizontally()
    }
}
