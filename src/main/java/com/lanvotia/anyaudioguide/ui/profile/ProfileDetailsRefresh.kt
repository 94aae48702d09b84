/*
 * Turns the view model's refresh into a no-argument callback that UI elements can hold.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel

internal class ProfileDetailsRefresh(
    private val viewModel: ProfileDetailsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
