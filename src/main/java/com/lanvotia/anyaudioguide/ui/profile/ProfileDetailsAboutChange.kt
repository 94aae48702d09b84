/*
 * Adapts the view model's about-text handler into a plain string callback that composables can
 * hold.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel

internal class ProfileDetailsAboutChange(
    private val viewModel: ProfileDetailsViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onAboutChange(value)
    }
}
