/*
 * Extension on GuideViewModel that turns a title, itinerary text and interests into a saved trip.
 * It first resets the current pipeline, audio, intro state and pending image, then saves the trip
 * and refreshes the view model's trip state.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R

/** Create a tour with a callback fired after the tour is saved and message set. */
internal suspend fun GuideViewModel.createTour(title: String, itineraryText: String, interests: String, onComplete: (() -> Unit)?) {
        val t = title.trim()
        // If the title is blank after trimming, only a prompt message is set and nothing is
        // stopped or stored.
        if (t.isEmpty()) {
            _message.value = context.getString(R.string.msg_enter_tour_title)
            return
        }
        log.ui("create_tour", "start title=$t")
        guideRepository.cancelPipeline()
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        guideRepository.onPlaybackComplete()
        _pendingImagePath.value = null

        // Each non-blank line becomes one stop; for example "Rome\n\n  Colosseum " gives ["Rome",
        // "Colosseum"], and blank text gives an empty list.
        val stops = itineraryText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val interestsTrimmed = interests.trim()
            .ifEmpty { context.getString(R.string.interests_default_sightseeing) }

        val tripId = tripRepository.createTrip(
            title = t,
            interests = interestsTrimmed,
            stopNames = stops,
        )
        tripSync.disableStopAdvanceBarIfSingleStop(tripId)
        refreshTripInternal()
        _message.value = context.getString(R.string.msg_tour_created)
        log.ui("create_tour", "ok tripId=$tripId stops=${stops.size}")
        // The callback runs only on the success path, after the message is set.
        onComplete?.invoke()
}
