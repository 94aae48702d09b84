package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotia.anyaudioguide.R

/**
 * Shows the message that there are no stops whose map tiles could be pre-downloaded.
 */
internal class PredownloadNoStopsSnackbar(
    private val snackbar: SnackbarHostState,
    private val context: Context,
) {
    /**
     * Suspends until the no-stops snackbar is dismissed or times out.
     */
    suspend fun show() {
        snackbar.showSnackbar(context.getString(R.string.map_predownload_no_stops))
    }
}
