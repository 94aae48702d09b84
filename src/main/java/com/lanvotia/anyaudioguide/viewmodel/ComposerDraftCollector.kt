/*
 * Clears the composer draft whenever the emitted trip id differs from the stored one, including
 * changes to or from null. Repeated emissions of the same id keep the draft.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ComposerDraftCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<TripEntity?> {

    override suspend fun emit(value: TripEntity?) {
        val id = value?.id
        if (id != viewModel.composerDraftTripId) {
            viewModel.composerDraftTripId = id
            viewModel._composerDraft.value = ""
        }
    }
}
