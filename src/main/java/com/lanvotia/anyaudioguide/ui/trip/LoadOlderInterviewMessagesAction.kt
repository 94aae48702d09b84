/*
 * Binds the view model's loading of older interview messages as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal fun loadOlderInterviewMessagesAction(viewModel: CreateTourViewModel): () -> Unit =
    viewModel::loadOlderInterviewMessages
