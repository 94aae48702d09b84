/*
 * Forwards each composer text change to the view model through a (String) -> Unit callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class SetComposerDraftAction(
    private val viewModel: CreateTourViewModel
) : (String) -> Unit {
    override fun invoke(draft: String) = viewModel.setComposerDraft(draft)
}
