/*
 * Passes a local trip's server id to graphicsRepository.ensureForLocalTrip; any failure, including
 * the trip lookup, is logged as a warning rather than thrown.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.logging.AppLogger

internal suspend fun CreateTourViewModel.saveTourGraphic(savedTripId: Long) {
    runCatching {
        val trip = tripRepository.getTrip(savedTripId)
        // A null trip or a null serverTripId ends the block quietly, without logging.
        val serverTripId = trip?.serverTripId ?: return@runCatching
        graphicsRepository.ensureForLocalTrip(savedTripId, serverTripId)
    }.onFailure { e ->
        log.warn(AppLogger.Area.UI, "save_tour_graphic_failed", e.message ?: "error")
    }
}
