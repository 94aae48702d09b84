/*
 * Shows a snackbar saying the given POI has no coordinates, with the POI's name put into the
 * message.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

/**
 * Same message as [showStopNoCoordinatesSnackbar], shown for POI rows.
 */
internal suspend fun showPoiNoCoordinatesSnackbar(
    snackbar: SnackbarHostState,
    context: Context,
    poi: PlaceEntity,
) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(message = context.getString(R.string.map_snackbar_no_coordinates, poi.name))
}
