/*
 * Posts the localized pre-download failure message to the given snackbar host, and show suspends
 * until that snackbar is dismissed.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotia.anyaudioguide.R

/**
 * Shows the message that the map-tile pre-download failed.
 */
internal class PredownloadFailedSnackbar(
    private val snackbar: SnackbarHostState,
    private val context: Context,
) {
    suspend fun show() {
        snackbar.showSnackbar(context.getString(R.string.map_predownload_failed))
    }
}
