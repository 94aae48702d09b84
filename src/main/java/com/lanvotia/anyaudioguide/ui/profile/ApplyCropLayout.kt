package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel

/** Sizes the square crop window to the hole in pixels. */
internal suspend fun applyCropLayout(
    viewModel: ProfilePhotoViewModel,
    holePx: Float,
) {
    // Passing the same value for both sides keeps the crop window square.
    viewModel.setCropLayout(holePx, holePx)
}
