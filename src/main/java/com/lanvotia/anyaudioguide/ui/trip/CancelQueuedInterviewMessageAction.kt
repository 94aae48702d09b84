/*
 * Binds the view model's queued-message cancel as a callback taking a Long.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal fun cancelQueuedInterviewMessageAction(viewModel: CreateTourViewModel): (Long) -> Unit =
    viewModel::cancelQueuedInterviewMessage
