/*
 * Builds the context packet for a guide turn from a trip's stored data. It loads the trip, its
 * stop places, addresses and recent turns, turns each stop into a DTO with its address, and wraps
 * the trip profile in a tour plan. It then picks the current and next stops and takes the user
 * location from the photo's GPS or, when GPS is enabled, the live tracker.
 */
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
        // Throws IllegalStateException for an unknown trip id, since every later step depends on
        // the trip.
        val trip = checkNotNull(tripRepository.getTrip(tripId)) {
            "Trip $tripId not found"
        }
        val tripStops = tripRepository.getStopPlaces(tripId)
        val addresses = tripRepository.getAddresses(tripId)
        // Caps the conversation history in the packet at 20 turns.
        val windowSize = 20
        val recentTurns = tripRepository.getRecentTurnsForContext(tripId, windowSize)

        // Each stop is paired with its own address through forPlace; the same lookup is repeated
        // below for the current and next stops.
        val committedDtos = tripStops.map { it.toDto(addresses.forPlace(it)) }
        // Blank profile text becomes null. A start and an end date are joined with an en dash, a
        // single date stands alone, and no dates gives null.
        val tourPlan = TourPlanDto(
            profile = TripProfileDto(
                title = trip.title,
                interests = trip.interests,
                pace = trip.pace,
                pace_note = trip.paceNote.ifBlank { null },
                start_date = trip.startDate,
                end_date = trip.endDate,
                dates = listOfNotNull(trip.startDate, trip.endDate).joinToString(" – ").ifBlank { null },
                dates_notes = trip.datesNotes.ifBlank { null },
                start_time = trip.startTime.ifBlank { null },
                end_time = trip.endTime.ifBlank { null },
                transport_notes = trip.transportNotes.ifBlank { null },
                transport_plan_kind = trip.transportPlanKind.ifBlank { null },
                transport_mode = trip.transportMode.ifBlank { null },
                max_hours_on_road = trip.maxHoursOnRoad.ifBlank { null },
            ),
            committed_stops = committedDtos,
            itinerary_schedule = "",
            rolling_summary = trip.rollingSummary,
        )

        // A CURRENT stop wins; otherwise the first PLANNED stop is used, and with neither the
        // packet has no current stop.
        val currentStop = tripStops.firstOrNull { it.status == "CURRENT" }
            ?: tripStops.firstOrNull { it.status == "PLANNED" }
        val nextStop = TourMapItineraryProgress.nextStop(tripStops)

        val gpsOn = appSettings.isGpsEnabled()
        val photoExif = imageFile?.let { ImageGps.read(it) }
        val liveGps = if (gpsOn) locationTracker.location.value else null
        // Photo coordinates take precedence over the device. The live location is read only when
        // GPS is enabled and is used only if no photo was given or it has no readable coordinates.
        val resolved = photoExif ?: liveGps
        // With neither source the packet carries no user location.
        val loc = resolved?.let {
            UserLocationDto(
                latitude = it.latitude,
                longitude = it.longitude,
                accuracy_meters = it.accuracyMeters,
            )
        }

        // committedStops, rollingSummary and an empty itinerarySchedule repeat the values already
        // inside tourPlan.
        return ContextPacket(
            tourPlan = tourPlan,
            committedStops = committedDtos,
            itinerarySchedule = "",
            rollingSummary = trip.rollingSummary,
            recentTurns = recentTurns.map { TurnDto(it.role, it.text) },
            userMessage = userMessage.orEmpty(),
            hasImage = hasImage,
            currentStop = currentStop?.let { it.toDto(addresses.forPlace(it)) },
            nextStop = nextStop?.let { it.toDto(addresses.forPlace(it)) },
            userLocation = loc,
        )
    }
}
