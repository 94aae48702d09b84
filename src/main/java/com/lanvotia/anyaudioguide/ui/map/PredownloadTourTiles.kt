/*
 * Runs one tile pre-download for the tour area: it announces the start, warms tiles around the
 * given points, records a success with the point count, clears the busy flag and reports the
 * outcome. showSnackbar suspends until the message is dismissed, so warming starts only after the
 * busy message closes.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.map.MapTilePredownloader
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

internal class PredownloadTourTiles(
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val viewModel: TourMapViewModel,
    private val pts: List<LatLng>,
    private val map: GoogleMap,
    private val predownloadBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        // Tell the user the pre-download has started.
        snackbar.showSnackbar(context.getString(R.string.map_predownload_busy))
        // Warm best-effort; any failure counts as not ok.
        val ok = try {
            MapTilePredownloader.warmTourArea(map, pts)
        } catch (_: Throwable) {
            false
        }
        // Record the pre-download only when warming succeeded.
        if (ok) viewModel.recordTilePredownload(pts.size)
        // The flag is cleared on both outcomes, because the catch turns every throw from warming
        // into false.
        predownloadBusy.value = false
        snackbar.showSnackbar(
            context.getString(if (ok) R.string.map_predownload_done else R.string.map_predownload_failed),
        )
    }
}
