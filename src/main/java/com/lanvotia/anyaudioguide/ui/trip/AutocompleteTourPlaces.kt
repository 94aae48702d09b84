/*
 * Forwards place autocompletion to the view model; a null query becomes an empty string, and the
 * other arguments pass through unchanged.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal suspend fun autocompleteTourPlaces(
    viewModel: CreateTourViewModel,
    q: String?,
    mapLat: Double?,
    mapLon: Double?,
    placeLat: Double?,
    placeLon: Double?,
    session: String?,
) = viewModel.autocompletePlaces(q.orEmpty(), mapLat, mapLon, placeLat, placeLon, session)
