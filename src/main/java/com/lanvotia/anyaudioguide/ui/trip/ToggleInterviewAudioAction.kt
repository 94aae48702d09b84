/*
 * Binds the view model's interview audio toggle as a callback taking a String.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal fun toggleInterviewAudioAction(viewModel: CreateTourViewModel): (String) -> Unit =
    viewModel::toggleInterviewAudio
