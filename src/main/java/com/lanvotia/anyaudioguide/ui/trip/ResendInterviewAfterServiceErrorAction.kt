/*
 * Binds the view model's resend after a service error as a no-argument callback.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal fun resendInterviewAfterServiceErrorAction(viewModel: CreateTourViewModel): () -> Unit =
    viewModel::resendInterviewAfterServiceError
