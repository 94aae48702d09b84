/*
 * Runs tripArtworkChanged once per trip inside coroutineScope, so an exception from any one check
 * cancels the others and is rethrown to the caller.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Checks all trips in parallel; true if any trip's artwork changed.
internal suspend fun anyTripArtworkChanged(
    trips: List<TripEntity>,
    graphicsRepository: GraphicsRepository,
    now: Long,
): Boolean = coroutineScope {
    // Every check finishes before any() runs, so all due passes execute even after one trip
    // reports a change; an empty list gives false.
    trips.map { listed ->
        async { tripArtworkChanged(graphicsRepository, listed, now) }
    }.awaitAll().any { it }
}
