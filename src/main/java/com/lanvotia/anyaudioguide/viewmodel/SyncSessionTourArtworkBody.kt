/*
 * Pushes a trip's title and artwork to the audio player, caching artwork bytes in view-model
 * fields keyed by trip id and graphic id; player and active-trip writes run on the main
 * dispatcher.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GuideViewModel.syncSessionTourArtworkBody(trip: TripEntity?) {
    // Clearing the key guarantees the next non-null trip misses the cache.
    if (trip == null) {
        sessionArtworkKey = null
        sessionArtworkBytes = null
        sessionArtworkTitle = null
        withContext(Dispatchers.Main) {
            guideAudioPlayer.setSessionTour(tourTitle = null, artworkBytes = null)
        }
        return
    }
    val resolvedTrip =
        (
            if (_tourChatSessionActive.value && trip.serverTripId != null) {
                // Refresh failures are ignored; the stored trip is used, falling back to the
                // argument.
                runCatching { tripSync.refreshGraphicFromServer(trip.id) }
                tripRepository.getTrip(trip.id) ?: trip
            } else {
                trip
            }
        )

    val tripKey = resolvedTrip.id to resolvedTrip.graphicPublicId
    val hasArtworkBytes =
        !resolvedTrip.graphicPublicId.isNullOrBlank() && sessionArtworkBytes != null
    // A trip without a graphic id never passes this check, so the player is updated on every call.
    if (tripKey == sessionArtworkKey &&
        resolvedTrip.title == sessionArtworkTitle &&
        hasArtworkBytes
    ) {
        return
    }
    // Cached artwork is reused when only the title changed
    if (tripKey != sessionArtworkKey ||
        sessionArtworkBytes == null
    ) {
        sessionArtworkBytes = resolvedTrip.graphicPublicId?.let { graphicsRepository.downloadArtworkBytes(it) }
        sessionArtworkKey = tripKey
    }
    sessionArtworkTitle = resolvedTrip.title
    val graphicBytes = sessionArtworkBytes
    val title = resolvedTrip.title
    withContext(Dispatchers.Main) {
        // Only a still-active trip is replaced, carrying refreshed server fields.
        if (_activeTrip.value?.id == resolvedTrip.id) {
            _activeTrip.value = resolvedTrip
        }
        guideAudioPlayer.setSessionTour(tourTitle = title, artworkBytes = graphicBytes)
    }
}
