/*
 * Binds the view model's tour confirmation as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal fun confirmTourFromInterviewAction(viewModel: CreateTourViewModel): () -> Unit =
    viewModel::confirmTourFromInterview
