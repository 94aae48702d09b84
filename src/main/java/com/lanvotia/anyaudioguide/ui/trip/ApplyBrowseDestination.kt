package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.ui.components.PlaceAutocompleteSuggestion
import com.lanvotia.anyaudioguide.viewmodel.QuickStartPlace
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel

/**
 * Applies a tapped browse destination: resolves it to a place through the view model
 * and applies that place as the current selection. A destination that cannot be
 * resolved leaves the screen unchanged.
 */
internal class ApplyBrowseDestination(
    private val viewModel: QuickStartViewModel,
    private val dest: BrowseDestinationDto,
    private val item: QuickStartNearbyItem,
    private val sessionToken: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val selected: MutableState<QuickStartPlace?>,
    private val selectedRowKey: MutableState<String?>,
    private val suggestions: MutableState<List<PlaceAutocompleteSuggestion>>,
) {
    /**
     * Must be called from a coroutine; no state is written until resolution returns.
     */
    suspend fun run() {
        // The token is read once here, so later changes to it don't affect this lookup.
        val place = viewModel.resolveBrowseDestination(dest, sessionToken.value)
        if (place == null) return
        // The row key comes from the tapped item, not from the resolved place.
        applyPlace(
            focusManager, keyboard, query, selected, selectedRowKey, suggestions, sessionToken,
            place, item.key,
        )
    }
}
