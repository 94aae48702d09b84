/*
 * Shows a snackbar saying there is no next stop, suspending until it is dismissed or times out.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanvotia.anyaudioguide.R

/** Shown when there is no next stop. */
internal suspend fun showNoNextStopSnackbar(
    snackbar: SnackbarHostState,
    context: Context,
) {
    snackbar.showSnackbar(message = context.getString(R.string.map_snackbar_no_next_stop))
}
