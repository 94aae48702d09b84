/*
 * A (String) -> Unit callback that passes each new draft text to the view model's
 * setComposerDraft.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

private class SetComposerDraftAction(
    private val viewModel: GuideViewModel,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        viewModel.setComposerDraft(draft)
    }
}
