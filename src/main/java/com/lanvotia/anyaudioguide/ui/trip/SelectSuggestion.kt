/*
 * Turns a tapped autocomplete suggestion into the selected place. selectSuggestion fetches details
 * by place ID under the current session token, converts the result with toQuickStartPlace, and
 * either applies the place or just clears the list when no coordinates are found. applyPlace
 * writes the choice into the shared screen state and issues a new session token, so the next
 * search starts a fresh session.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.ui.components.PlaceAutocompleteSuggestion
import com.lanvotia.anyaudioguide.viewmodel.QuickStartPlace
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel
import java.util.UUID

internal suspend fun selectSuggestion(
    suggestion: PlaceAutocompleteSuggestion,
    viewModel: QuickStartViewModel,
    sessionToken: MutableState<String>,
    suggestions: MutableState<List<PlaceAutocompleteSuggestion>>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    selected: MutableState<QuickStartPlace?>,
    selectedRowKey: MutableState<String?>,
    searchLoading: MutableState<Boolean>,
) {
    try {
        // A suggestion without a placeId skips the lookup, and the place is built from the
        // suggestion's own fields.
        val resolved =
            suggestion.placeId?.let { viewModel.resolvePlaceDetails(it, sessionToken.value) }
        val place = suggestion.toQuickStartPlace(resolved)
        if (place != null) {
            applyPlace(
                focusManager = focusManager,
                keyboard = keyboard,
                query = query,
                selected = selected,
                selectedRowKey = selectedRowKey,
                suggestions = suggestions,
                sessionToken = sessionToken,
                place = place,
            )
        } else {
            // Without coordinates there is nothing to select, so only the suggestion list is
            // hidden.
            suggestions.value = emptyList()
        }
    } finally {
        // Runs even when the lookup throws, so the spinner always stops; the exception still
        // propagates to the caller.
        searchLoading.value = false
    }
}

/**
 * The suggestion as a place, with the resolved details where they exist. Without usable
 * coordinates there is no place.
 */
internal fun PlaceAutocompleteSuggestion.toQuickStartPlace(resolved: TourMapApi.PlaceHit? = null): QuickStartPlace? {
    val suggestion = this
    // A resolved name is cut at its first comma, so "Old Town Hall, Main Square" becomes "Old Town
    // Hall".
    val displayName = resolved?.displayName?.let { placePrimaryName(it) } ?: suggestion.primary
    // Fall back to the suggestion's address part, without the distance suffix.
    val formatted =
        resolved?.formattedAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: suggestion.secondary.substringBefore(" · ").ifBlank {
                // An empty secondary line falls back to the primary name.
                suggestion.primary
            }
    // Each coordinate falls back on its own, so latitude and longitude can come from different
    // sources.
    val lat = resolved?.latitude ?: suggestion.latitude
    val lng = resolved?.longitude ?: suggestion.longitude
    if (lat == null || lng == null) return null
    return QuickStartPlace(
        name = displayName,
        address = formatted.ifBlank { displayName },
        latitude = lat,
        longitude = lng,
        mapsPlaceId = resolved?.placeId ?: suggestion.placeId,
    )
}

/**
 * The shared path for search results and nearby rows, as QuickStartScreen applies a place:
 * `rowKey` stays null for search results, so no nearby row shows as selected.
 */
internal fun applyPlace(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    selected: MutableState<QuickStartPlace?>,
    selectedRowKey: MutableState<String?>,
    suggestions: MutableState<List<PlaceAutocompleteSuggestion>>,
    sessionToken: MutableState<String>,
    place: QuickStartPlace,
    rowKey: String? = null,
) {
    focusManager.clearFocus()
    keyboard?.hide()
    query.value = place.name
    selected.value = place
    selectedRowKey.value = rowKey
    suggestions.value = emptyList()
    // A new random token is issued after each selection, so later autocomplete and detail calls
    // don't reuse the old one.
    sessionToken.value = UUID.randomUUID().toString()
}
