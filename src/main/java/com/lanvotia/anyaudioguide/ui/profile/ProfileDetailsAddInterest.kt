/*
 * Wraps the view model's interest-adding method as a string callback that passes raw input through
 * unchanged.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel

internal class ProfileDetailsAddInterest(
    private val viewModel: ProfileDetailsViewModel
) : (String) -> Unit {
    override fun invoke(raw: String) {
        viewModel.addInterest(raw)
    }
}
