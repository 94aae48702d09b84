/*
 * Exposes the view model's suggestion loading as a string callback that forwards each query
 * unchanged.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel

internal class ProfileDetailsLoadInterestSuggestions(
    private val viewModel: ProfileDetailsViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.loadInterestSuggestions(query)
    }
}
