package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.Dimens
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MapStyleOptions

/**
 * Runs once when the Maps SDK instance is available: applies the custom style
 * and reserves room for the overlays.
 */
internal class GoogleTourMapReady(
    private val onMapReady: (GoogleMap) -> Unit,
    private val style: MapStyleOptions,
    private val density: Density,
    private val sheetHeightDp: Float,
) {
    operator fun invoke(map: GoogleMap) {
        onMapReady(map)
        map.setMapStyle(style)
        // Bottom padding is the sheet height in pixels plus Dimens.mapPadBottom; at density 2, a
        // 200 dp sheet gives 400 px plus that.
        val bottom = with(density) { sheetHeightDp.dp.roundToPx() } + Dimens.mapPadBottom
        map.setPadding(40, Dimens.mapPadTop, 40, bottom)
    }
}
