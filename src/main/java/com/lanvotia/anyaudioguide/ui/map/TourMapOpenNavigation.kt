/*
 * Announces that navigation is opening in the chosen app and offers an undo action. Tapping undo
 * clears the stored preferred navigation package.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.map.GoogleMapsDirLinks
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel

internal suspend fun showOpenNavigationSnackbar(
    snackbar: SnackbarHostState,
    context: Context,
    app: GoogleMapsDirLinks.NavigationApp,
    viewModel: TourMapViewModel,
) {
    val message = context.getString(R.string.map_snackbar_opening_nav, app.label)
    val undo = context.getString(R.string.map_action_undo)
    // This call suspends until the snackbar is dismissed or its action is tapped. Only an action
    // tap clears the preference.
    val result = snackbar.showSnackbar(message, actionLabel = undo)
    if (result == SnackbarResult.ActionPerformed) {
        viewModel.setPreferredNavPackage(null)
    }
}
