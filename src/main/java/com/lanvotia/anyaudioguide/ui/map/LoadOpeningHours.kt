/*
 * Fetches opening hours for the selected place and stores them in the given state.
 */
package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel

internal suspend fun loadOpeningHours(
    selectedMapsId: String?,
    viewModel: TourMapViewModel,
    openingHours: MutableState<String?>,
) {
    // Cleared first so that a blank id leaves null rather than the previous hours.
    openingHours.value = null
    val id = selectedMapsId?.trim().orEmpty()
    if (id.isEmpty()) return
    openingHours.value = viewModel.resolvePlaceDetails(id)?.openingHours
}
