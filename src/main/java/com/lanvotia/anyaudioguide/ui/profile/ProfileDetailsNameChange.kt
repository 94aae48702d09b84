/*
 * Adapts the view model's name handler into a string callback that forwards each edit as typed.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel

internal class ProfileDetailsNameChange(
    private val viewModel: ProfileDetailsViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNameChange(value)
    }
}
