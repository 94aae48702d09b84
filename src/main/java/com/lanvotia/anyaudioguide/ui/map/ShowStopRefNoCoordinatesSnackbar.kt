package com.lanvotia.anyaudioguide.ui.map

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

/**
 * Same message as [showStopNoCoordinatesSnackbar], for a stop held in a captured variable
 * of the caller.
 */
internal suspend fun showStopRefNoCoordinatesSnackbar(
    snackbar: SnackbarHostState,
    context: Context,
    stop: PlaceEntity,
) {
    // Uses the stop as passed at call time; reassigning the caller's variable later won't change
    // the text.
    snackbar.showSnackbar(message = context.getString(R.string.map_snackbar_no_coordinates, stop.name))
}
