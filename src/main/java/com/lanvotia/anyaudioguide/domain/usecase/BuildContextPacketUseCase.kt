package com.lanvotia.anyaudioguide.domain.usecase

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.TourPlanDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripProfileDto
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.data.remote.dto.UserLocationDto
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.forPlace
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import com.lanvotia.anyaudioguide.media.ImageGps
import java.io.File
import javax.inject.Inject

class BuildContextPacketUseCase @Inject constructor(
    private val tripRepository: TripRepository,
    private val appSettings: AppSettingsRepository,
    private val locationTracker: LocationTracker,
) {
    /**
     * Builds the context packet for a guide turn.
     *
     * @param imageFile Attached photo; GPS read from it via [ImageGps.read] takes precedence over the live device location.
     */
    suspend operator fun invoke(
        tripId: Long,
        userMessage: String?,
        hasImage: Boolean = false,
        imageFile: File? = null,
    ): ContextPacket {
        // Throws IllegalStateException when the trip does not exist, so no packet is built for an
        // unknown id.
        val trip = checkNotNull(tripRepository.getTrip(tripId)) {
            "Trip $tripId not found"
        }
        val tripStops = tripRepository.getStopPlaces(tripId)
        val addresses = tripRepository.getAddresses(tripId)
        val windowSize = 20
        val recentTurns = tripRepository.getRecentTurnsForContext(tripId, windowSize)

        val committedDtos = tripStops.map { toDto(it, addresses.forPlace(it)) }
        // Blank trip fields become null. dates joins only non-null ends: with no end date it is
        // the start date alone, and with no dates it is null.
        val tourPlan = TourPlanDto(
            trip = TripProfileDto(
                title = trip.title,
                interests = trip.interests,
                pace = trip.pace,
                paceNote = trip.paceNote.ifBlank { null },
                startDate = trip.startDate,
                endDate = trip.endDate,
                dates = listOfNotNull(trip.startDate, trip.endDate).joinToString(" – ").ifBlank { null },
                datesNotes = trip.datesNotes.ifBlank { null },
                startTime = trip.startTime.ifBlank { null },
                endTime = trip.endTime.ifBlank { null },
                transportNotes = trip.transportNotes.ifBlank { null },
                transportPlanKind = trip.transportPlanKind.ifBlank { null },
                transportMode = trip.transportMode.ifBlank { null },
                maxHoursOnRoad = trip.maxHoursOnRoad.ifBlank { null },
            ),
            committedStops = committedDtos,
            placedStopsSummary = "",
            rollingSummary = trip.rollingSummary,
        )

        // Falls back to the first PLANNED stop when no stop is CURRENT; null if neither exists.
        val currentStop = tripStops.firstOrNull { it.status == "CURRENT" }
            ?: tripStops.firstOrNull { it.status == "PLANNED" }
        val nextStop = TourMapItineraryProgress.nextStop(tripStops)

        val gpsOn = appSettings.isGpsEnabled()
        val photoExif = imageFile?.let { ImageGps.read(it) }
        // The live location is only read when GPS is enabled in the app settings.
        val liveGps = if (gpsOn) locationTracker.location.value else null
        // A location read from the photo wins over the live fix, and it is used even when the GPS
        // setting is off; with neither, userLocation is null.
        val resolved = photoExif ?: liveGps
        val loc = resolved?.let {
            UserLocationDto(
                latitude = it.latitude,
                longitude = it.longitude,
                accuracyMeters = it.accuracyMeters,
            )
        }

        // committedStops, rollingSummary and an empty placedStopsSummary repeat the values already
        // inside tourPlan.
        return ContextPacket(
            tourPlan = tourPlan,
            committedStops = committedDtos,
            placedStopsSummary = "",
            rollingSummary = trip.rollingSummary,
            conversationWindow = recentTurns.map { TurnDto(it.role, it.text) },
            userTypedMessage = userMessage,
            hasImageAttachment = hasImage,
            currentStop = currentStop?.let { toDto(it, addresses.forPlace(it)) },
            nextStop = nextStop?.let { toDto(it, addresses.forPlace(it)) },
            userLocation = loc,
        )
    }
}
