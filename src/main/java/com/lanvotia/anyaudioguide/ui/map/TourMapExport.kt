/*
 * Writes the visible stops and stored trip addresses as GPX text to a cache file and returns a
 * FileProvider content URI for that file. Both State values are read once, when the function is
 * called.
 */
package com.lanvotia.anyaudioguide.ui.map

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import java.io.File

internal fun exportGpxUri(
    context: Context,
    tripId: Long,
    visibleStops: List<PlaceEntity>,
    tripTitle: State<String>,
    storedAddresses: State<List<TripAddressEntity>>,
): Uri {
    val exportDir = File(context.cacheDir, "captures").apply { mkdirs() }
    // The file is named only by trip id, so exporting the same trip again overwrites the earlier
    // file.
    val gpxFile = File(exportDir, "tour-${tripId}.gpx")
    // A blank title falls back to a localized default.
    val resolvedTitle = tripTitle.value.ifBlank { context.getString(R.string.map_gpx_default_title) }
    val gpxCreator = context.getString(R.string.map_gpx_creator)
    gpxFile.writeText(
        buildGpx(
            resolvedTitle,
            gpxCreator,
            visibleStops,
            storedAddresses.value,
        ),
    )
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", gpxFile)
}
