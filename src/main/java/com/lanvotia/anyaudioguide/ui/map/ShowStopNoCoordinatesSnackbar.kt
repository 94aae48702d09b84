/*
 * Shows a snackbar saying the given stop has no coordinates, naming the stop in the message.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

internal suspend fun showStopNoCoordinatesSnackbar(
    snackbar: SnackbarHostState,
    context: Context,
    stop: PlaceEntity,
) {
    // The stop name fills the string's format argument.
    snackbar.showSnackbar(message = context.getString(R.string.map_snackbar_no_coordinates, stop.name))
}
