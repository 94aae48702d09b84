/*
 * Handles picking a destination by storing it as the pending browse target and setting the
 * starting flag. Both are Compose states, so anything reading them recomposes.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto

private class OpenDestinationHandler(
    private val pendingBrowse: MutableState<BrowseDestinationDto?>,
    private val startingBrowse: MutableState<Boolean>,
) : (BrowseDestinationDto) -> Unit {
    override fun invoke(destination: BrowseDestinationDto) {
        pendingBrowse.value = destination
        startingBrowse.value = true
    }
}
