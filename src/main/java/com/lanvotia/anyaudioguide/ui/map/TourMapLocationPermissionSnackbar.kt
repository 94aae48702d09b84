/*
 * Shows the location-permission snackbar message and suspends until that snackbar is dismissed.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotia.anyaudioguide.R

internal suspend fun showLocationPermissionSnackbar(snackbar: SnackbarHostState, context: Context) {
    snackbar.showSnackbar(context.getString(R.string.map_snackbar_location_permission))
}
