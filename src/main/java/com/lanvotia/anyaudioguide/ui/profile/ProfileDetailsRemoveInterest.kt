/*
 * Wraps interest removal as a string callback that forwards the label to the view model unchanged.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel

internal class ProfileDetailsRemoveInterest(
    private val viewModel: ProfileDetailsViewModel
) : (String) -> Unit {
    override fun invoke(label: String) {
        viewModel.removeInterest(label)
    }
}
