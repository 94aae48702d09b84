package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats

/**
 * Immutable snapshot of a trip plan. Every merge returns a new copy and leaves this instance
 * unchanged.
 */
data class TourDraft(
    val title: String = "",
    val interests: String = "",
    val pace: String = "STEADY",
    val paceNote: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val datesNotes: String = "",
    val stopNames: List<String> = emptyList(),
    /** Structured stop metadata (day, priority); may be empty. */
    val stops: List<DraftStop> = emptyList(),
    val candidatePois: List<DraftCandidatePoi> = emptyList(),
    /** Hotels and lodging saved for the trip (not day stops). */
    val accommodations: List<DraftAccommodation> = emptyList(),
    /** Addresses referenced by the trip's places. */
    val addresses: List<DraftTripAddress> = emptyList(),
    /** Transport legs between stops. */
    val transportLegs: List<DraftTransportLeg> = emptyList(),
    val tourScope: String = "TRIP",
    val rollingSummary: String = "",
    val shortDescription: String = "",
    val notes: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val transportNotes: String = "",
    val transportPlanKind: String = "SINGLE",
    val transportMode: String = "CAR",
    val maxHoursOnRoad: String = "",
) {
    /** Ordered stops. Prefers structured [stops]; falls back to [stopNames]. */
    val effectiveStops: List<DraftStop>
        get() = when {
            // Structured stops win even when stopNames holds different names; stopNames is used
            // only when stops is empty.
            stops.isNotEmpty() -> stops
            stopNames.isNotEmpty() -> stopNames.map { DraftStop(name = it) }
            else -> emptyList()
        }

    /**
     * True when either stops or stopNames is non-empty, because it reads the fallback list.
     */
    val hasItinerary: Boolean get() = effectiveStops.isNotEmpty()

    /**
     * Parsing falls back to a default, so the raw string field may hold a value that never reaches
     * the server.
     */
    val paceEnum: Pace get() = Pace.parseOrDefault(pace)
    val transportPlanKindEnum: TransportPlanKind get() = TransportPlanKind.parseOrDefault(transportPlanKind)
    val transportModeEnum: TransportMode get() = TransportMode.parseOrDefault(transportMode)

    /**
     * Pace and transport fields are sent as enum names, so an unrecognised stored string goes out
     * as its parsed default.
     */
    fun toDto(): TourDraftDto = TourDraftDto(
        title = title,
        interests = interests,
        pace = paceEnum.name,
        pace_note = paceNote,
        start_date = startDate,
        end_date = endDate,
        dates_notes = datesNotes,
        stop_names = effectiveStops.map { it.name },
        rolling_summary = rollingSummary,
        short_description = shortDescription,
        notes = notes,
        start_time = startTime,
        end_time = endTime,
        transport_notes = transportNotes,
        transport_plan_kind = transportPlanKindEnum.name,
        transport_mode = transportModeEnum.name,
        max_hours_on_road = maxHoursOnRoad,
        only_explicitly_listed_stops = effectiveStops.isEmpty(),
    )

    fun mergeFrom(response: InterviewResponseDto): TourDraft {
        // Places take precedence over stop_names; stop_names is used only when places is empty.
        // Soft fields are merged in every branch.
        val merged = when {
            response.places.isNotEmpty() -> mergeInterviewSoftFields(mergePlaces(this, response.places), response)
            // The rebuild starts from this draft's stops, so metadata of stops matched by name
            // survives the reorder.
            response.stop_names.isNotEmpty() -> mergeStopNamesOnly(response.stop_names).let { mergeInterviewSoftFields(it, response) }
            else -> mergeInterviewSoftFields(this, response)
        }
        // Day numbers are derived after the merge on every path, so each branch's result gets the
        // same treatment.
        return merged.withDerivedDayNumbers()
    }

    fun mergeFrom(update: PlanUpdateDto): TourDraft {
        val merged = when {
            // Same precedence as the interview merge: places first, then stop_names, then soft
            // fields alone.
            update.places.isNotEmpty() -> mergePlanUpdateSoftFields(mergePlaces(this, update.places), update)
            update.stop_names.isNotEmpty() -> mergeStopNamesOnly(update.stop_names).let { mergePlanUpdateSoftFields(it, update) }
            else -> mergePlanUpdateSoftFields(this, update)
        }
        return merged.withDerivedDayNumbers()
    }

    /** Rebuilds the stop list in the order of [names], reusing metadata of existing stops matched case-insensitively. */
    private fun mergeStopNamesOnly(names: List<String>): TourDraft {
        // Existing stops are grouped by trimmed, lowercased name, each into a queue, so repeated
        // names take metadata in their original order. With two existing "Louvre" stops and names
        // ["louvre", "Louvre", "LOUVRE"], the first two reuse the old stops in turn and the third
        // gets defaults.
        val pool = effectiveStops.groupBy { it.name.trim().lowercase() }.mapValues { (_, list) -> ArrayDeque(list) }
        val ordered = names
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { name ->
                val bucket = pool[name.lowercase()]
                // Removing the match means each existing stop's metadata is used at most once,
                // even when a name repeats.
                val existing = bucket?.removeFirstOrNull()
                // With no match, the stop gets day 1, priority 50, status "PLANNED" and
                // worthLookingUpOnMaps true; every other field stays null or empty.
                DraftStop(
                    name = name,
                    day = existing?.day ?: 1,
                    priority = existing?.priority ?: 50,
                    dwellMinutes = existing?.dwellMinutes,
                    latitude = existing?.latitude,
                    longitude = existing?.longitude,
                    visitDate = existing?.visitDate,
                    visitEndDate = existing?.visitEndDate,
                    timeHint = existing?.timeHint,
                    serverPlaceId = existing?.serverPlaceId,
                    mapsPlaceId = existing?.mapsPlaceId,
                    mapsPlaceSearchTerm = existing?.mapsPlaceSearchTerm,
                    worthLookingUpOnMaps = existing?.worthLookingUpOnMaps ?: true,
                    leaveTime = existing?.leaveTime,
                    datetimeNote = existing?.datetimeNote,
                    status = existing?.status ?: "PLANNED",
                    travelThereUsingTransportMode = existing?.travelThereUsingTransportMode,
                    travelDurationS = existing?.travelDurationS,
                    travelDistanceM = existing?.travelDistanceM,
                    detourMeters = existing?.detourMeters,
                    address = existing?.address,
                    addressId = existing?.addressId,
                    note = existing?.note ?: "",
                )
            }
        // stopNames and stops are replaced together so they list the same names, and the legs are
        // filtered against the rebuilt list.
        return copy(
            stopNames = ordered.map { it.name },
            stops = ordered,
            transportLegs = pruneTransportLegsForStops(transportLegs, ordered),
        )
    }

    companion object {
        /**
         * Builds a draft from stored rows. Coordinates, maps ids and address text come from the
         * address matched to each place, not from the place row.
         */
        fun fromTrip(
            trip: TripEntity,
            stops: List<PlaceEntity>,
            candidates: List<PlaceEntity> = emptyList(),
            accommodations: List<PlaceEntity> = emptyList(),
            transportLegs: List<TransportLegEntity> = emptyList(),
            addresses: List<TripAddressEntity> = emptyList(),
        ): TourDraft = TourDraft(
            title = trip.title,
            interests = trip.interests,
            pace = Pace.parseOrDefault(trip.pace).name,
            paceNote = trip.paceNote,
            startDate = TourDateFormats.normalizeIsoLocalDate(trip.startDate).orEmpty().ifEmpty { trip.startDate.orEmpty() },
            endDate = TourDateFormats.normalizeIsoLocalDate(trip.endDate).orEmpty().ifEmpty { trip.endDate.orEmpty() },
            datesNotes = trip.datesNotes,
            stops = stops.map { s ->
                val addr = addresses.forPlace(s)
                // Dates are normalised to ISO local dates; the raw value is kept when
                // normalisation gives null. A null note becomes an empty string.
                DraftStop(
                    name = s.name,
                    day = s.day,
                    priority = s.priority,
                    dwellMinutes = s.dwellMinutes,
                    latitude = addr?.latitude,
                    longitude = addr?.longitude,
                    visitDate = TourDateFormats.normalizeIsoLocalDate(s.arriveDate) ?: s.arriveDate,
                    visitEndDate = TourDateFormats.normalizeIsoLocalDate(s.leaveDate) ?: s.leaveDate,
                    timeHint = s.arriveTime,
                    serverPlaceId = s.serverPlaceId,
                    mapsPlaceId = addr?.mapsPlaceId,
                    mapsPlaceSearchTerm = addr?.mapsPlaceSearchTerm,
                    worthLookingUpOnMaps = s.worthLookingUpOnMaps,
                    leaveTime = s.leaveTime,
                    datetimeNote = s.datetimeNote,
                    status = s.status,
                    travelThereUsingTransportMode = s.travelThereUsingTransportMode,
                    travelDurationS = s.travelDurationS,
                    travelDistanceM = s.travelDistanceM,
                    detourMeters = s.detourMeters,
                    address = addr?.address,
                    addressId = s.addressId,
                    note = s.note ?: "",
                )
            },
            stopNames = stops.map { it.name },
            candidatePois = candidates
                .filter { p ->
                    val st = p.status.orEmpty()
                    // Only candidates with a null or blank status, or "CANDIDATE" or "PLANNED"
                    // (any case), are kept; all other statuses are dropped.
                    st.isBlank() || st.equals("CANDIDATE", ignoreCase = true) ||
                        st.equals("PLANNED", ignoreCase = true)
                }
                .map { p ->
                    val addr = addresses.forPlace(p)
                    // Unlike stops, candidate notes default to empty through orEmpty and keep
                    // their status as stored.
                    DraftCandidatePoi(
                        name = p.name,
                        note = p.note.orEmpty(),
                        latitude = addr?.latitude,
                        longitude = addr?.longitude,
                        serverPlaceId = p.serverPlaceId,
                        mapsPlaceId = addr?.mapsPlaceId,
                        mapsPlaceSearchTerm = addr?.mapsPlaceSearchTerm,
                        worthLookingUpOnMaps = p.worthLookingUpOnMaps,
                        arriveDate = TourDateFormats.normalizeIsoLocalDate(p.arriveDate) ?: p.arriveDate,
                        arriveTime = p.arriveTime,
                        leaveDate = TourDateFormats.normalizeIsoLocalDate(p.leaveDate) ?: p.leaveDate,
                        leaveTime = p.leaveTime,
                        datetimeNote = p.datetimeNote,
                        day = p.day,
                        priority = p.priority,
                        status = p.status,
                        dwellMinutes = p.dwellMinutes,
                        travelThereUsingTransportMode = p.travelThereUsingTransportMode,
                        travelDurationS = p.travelDurationS,
                        travelDistanceM = p.travelDistanceM,
                        detourMeters = p.detourMeters,
                        address = addr?.address,
                        addressId = p.addressId,
                    )
                },
            accommodations = accommodations.map { a ->
                val addr = addresses.forPlace(a)
                // Accommodation notes are copied as they are, without defaulting to an empty
                // string.
                DraftAccommodation(
                name = a.name,
                address = addr?.address,
                latitude = addr?.latitude,
                longitude = addr?.longitude,
                arriveDate = TourDateFormats.normalizeIsoLocalDate(a.arriveDate) ?: a.arriveDate,
                leaveDate = TourDateFormats.normalizeIsoLocalDate(a.leaveDate) ?: a.leaveDate,
                note = a.note,
                isCurrentLodging = a.isCurrentLodging,
                serverPlaceId = a.serverPlaceId,
                mapsPlaceId = addr?.mapsPlaceId,
                mapsPlaceSearchTerm = addr?.mapsPlaceSearchTerm,
                worthLookingUpOnMaps = a.worthLookingUpOnMaps,
                arriveTime = a.arriveTime,
                leaveTime = a.leaveTime,
                datetimeNote = a.datetimeNote,
                day = a.day,
                priority = a.priority,
                status = a.status,
                dwellMinutes = a.dwellMinutes,
                travelThereUsingTransportMode = a.travelThereUsingTransportMode,
                travelDurationS = a.travelDurationS,
                travelDistanceM = a.travelDistanceM,
                detourMeters = a.detourMeters,
                addressId = a.addressId,
            )
            },
            addresses = addresses.map { addr ->
                DraftTripAddress(
                    localId = "addr-${addr.serverAddressId ?: addr.id}",
                    serverAddressId = addr.serverAddressId ?: addr.id,
                    address = addr.address,
                    latitude = addr.latitude,
                    longitude = addr.longitude,
                    mapsPlaceId = addr.mapsPlaceId,
                    mapsPlaceSearchTerm = addr.mapsPlaceSearchTerm,
                )
            },
            transportLegs = transportLegs.map { it.toDraftLeg() },
            tourScope = trip.tourScope,
            rollingSummary = trip.rollingSummary,
            shortDescription = trip.shortDescription,
            notes = trip.notes,
            startTime = trip.startTime,
            endTime = trip.endTime,
            transportNotes = trip.transportNotes,
            transportPlanKind = TransportPlanKind.parseOrDefault(trip.transportPlanKind).name,
            transportMode = TransportMode.parseOrDefault(trip.transportMode).name,
            maxHoursOnRoad = trip.maxHoursOnRoad,
        )
    }
}
