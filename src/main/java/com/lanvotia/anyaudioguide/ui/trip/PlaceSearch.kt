package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.ui.components.PlaceAutocompleteSuggestion
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel
import kotlinx.coroutines.delay

internal suspend fun searchPlaces(
    q: String,
    viewModel: QuickStartViewModel,
    sessionToken: MutableState<String>,
    userLocation: State<DeviceLocation?>,
    context: Context,
    suggestions: MutableState<List<PlaceAutocompleteSuggestion>>,
    searchLoading: MutableState<Boolean>,
) {
    // Debounce typing before querying.
    delay(300)
    try {
        // Queries under two characters after trimming skip the lookup and clear the list. The
        // untrimmed text is what gets sent.
        val rawHits = if (q.trim().length < 2) emptyList() else viewModel.autocompletePlaces(q, sessionToken.value)
        val loc = userLocation.value
        val enriched =
            rawHits.map { hit ->
                val distM =
                    if (loc != null && hit.latitude != null && hit.longitude != null) {
                        // Distance is truncated to whole meters and used both for the label and as
                        // the sort key.
                        Geo.distanceMeters(loc.latitude, loc.longitude, hit.latitude!!, hit.longitude!!).toInt()
                    } else {
                        null
                    }
                // A blank or missing formatted address falls back to a line derived from the
                // display name.
                val sub = hit.formattedAddress?.trim()?.takeIf { it.isNotEmpty() } ?: placeSecondaryLine(hit.displayName)
                val primary = placePrimaryName(hit.displayName)
                PlaceAutocompleteSuggestion(
                    primary = primary,
                    secondary = sub.orEmpty(),
                    latitude = hit.latitude,
                    longitude = hit.longitude,
                    placeId = hit.placeId,
                    distance = distM?.let { distanceText(context, it) },
                ) to distM
            }
        // Nearest first; hits without a known distance go last.
        val sorted = enriched.sortedBy { it.second ?: Int.MAX_VALUE }
        suggestions.value = sorted.map { it.first }
    } finally {
        // Runs whether the lookup succeeds or throws, but not if cancelled during the delay above.
        searchLoading.value = false
    }
}

/** The place's name: the display name before its first comma, e.g. "Old Town Hall, Main Square" gives "Old Town Hall". */
internal fun placePrimaryName(displayName: String): String =
    displayName.substringBefore(",").trim().ifBlank { displayName.trim() }

/** The rest of the display name after its first comma, or null when there is none. */
internal fun placeSecondaryLine(displayName: String): String? =
    displayName.substringAfter(",", "").trim().takeIf { it.isNotEmpty() }
