/*
 * Binds the view model's pending interview image discard as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal fun discardPendingInterviewImageAction(viewModel: CreateTourViewModel): () -> Unit =
    viewModel::discardPendingInterviewImage
