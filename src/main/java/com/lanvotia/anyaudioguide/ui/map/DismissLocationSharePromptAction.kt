package com.lanvotia.anyaudioguide.ui.map

import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel

/** Reference to [TourMapViewModel.dismissLocationSharePrompt]. */
internal fun dismissLocationSharePromptAction(viewModel: TourMapViewModel) = viewModel::dismissLocationSharePrompt
