/*
 * Fetches place details through the view model; a null place id yields null without calling it.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal suspend fun resolveTourPlaceDetails(
    viewModel: CreateTourViewModel,
    placeId: String?,
    session: String?,
) = placeId?.let { viewModel.resolvePlaceDetails(it, session) }
