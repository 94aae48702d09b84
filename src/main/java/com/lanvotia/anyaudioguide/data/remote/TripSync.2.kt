package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val log: AppLogger,
) {

    companion object

    /**
     * When a trip is set up with a single stop point, the stop
     * advance bar has nothing to advance to. Turn it off (only
     * when it's on); a failure is logged, not thrown.
     */
    suspend fun disableStopAdvanceBarIfSingleStop(localTripId: Long) {
        val stops = tripRepository.getStopPlaces(localTripId)
        // Zero stops also return here; only exactly one stop turns the bar off.
        if (stops.size != 1) return
        // A trip missing from the repository is skipped without any log entry.
        val trip = tripRepository.getTrip(localTripId) ?: return
        if (!trip.showStopAdvanceBar) return
        runCatching { setShowStopAdvanceBar(localTripId, false) }
            .onFailure {
                // An exception with no message is logged as "error".
                log.warn(
                    AppLogger.Area.DB,
                    "stop_bar_auto_off_failed",
                    it.message ?: "error"
                )
            }
    }
}
