/*
 * Holds one trip plan as an immutable value and handles loading it from stored rows, merging
 * server updates into it, and turning it back into DTOs. fromTrip builds a draft from database
 * entities. Each mergeFrom picks a place merge (full places, or stop names only), then merges soft
 * text fields, transport legs and addresses, and finally runs withDerivedDayNumbers. Place merging
 * works on the flat PlanEntry list read by planEntries and written back by withPlanEntries.
 * Incoming places are matched to earlier entries by server id first, then by type and name, so
 * local ids and metadata carry over. The helpers at the end convert between day numbers, arrival
 * dates and "start/end" visit range strings.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewTransportLegDto
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TransportLegDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripAddressDto
import com.lanvotia.anyaudioguide.data.remote.dto.normalizePlaceType
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Enum-like settings such as pace, transport plan kind and transport mode are stored as raw
 * strings, and the enum views below parse them. Every merge returns a new copy and never changes
 * the receiver.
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
            // Structured stops win even when stopNames holds a different list, so the two lists
            // must be kept in step whenever stops are rewritten.
            stops.isNotEmpty() -> stops
            // Stops built from plain names carry only the name, with every other DraftStop field
            // left at its default.
            stopNames.isNotEmpty() -> stopNames.map { DraftStop(name = it) }
            else -> emptyList()
        }

    /**
     * True when either the structured stops or the plain names list has an entry.
     */
    val hasItinerary: Boolean get() = effectiveStops.isNotEmpty()

    /**
     * These views re-parse the stored string on every access, and toDto sends their names rather
     * than the raw strings.
     */
    val paceEnum: Pace get() = Pace.parseOrDefault(pace)
    val transportPlanKindEnum: TransportPlanKind get() = TransportPlanKind.parseOrDefault(transportPlanKind)
    val transportModeEnum: TransportMode get() = TransportMode.parseOrDefault(transportMode)

    /**
     * Sends only the soft fields and the stop names; candidates, lodging, addresses and transport
     * legs are not part of this DTO. itinerary_empty is derived from the same effectiveStops list
     * as stop_names, so the two always agree.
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
        itinerary_empty = effectiveStops.isEmpty(),
    )

    /**
     * A non-empty places list takes priority and stop_names is then ignored; stop_names is used
     * only when places is empty. The soft fields are merged on the already merged draft, so leg
     * merging and pruning see the new stop list.
     */
    fun mergeFrom(response: InterviewResponseDto): TourDraft {
        val merged = when {
            response.places.isNotEmpty() -> mergePlaces(response.places).mergeInterviewSoftFields(response)
            response.stop_names.isNotEmpty() -> mergeStopNamesOnly(response.stop_names).let { it.mergeInterviewSoftFields(response) }
            else -> mergeInterviewSoftFields(response)
        }
        // Day numbers are derived last because the soft field merge may have changed startDate,
        // which every derived day depends on.
        return merged.withDerivedDayNumbers()
    }

    /**
     * Same order as the interview merge: places, or else stop names, then soft fields, then
     * derived day numbers.
     */
    fun mergeFrom(update: PlanUpdateDto): TourDraft {
        val merged = when {
            update.places.isNotEmpty() -> mergePlaces(update.places).mergePlanUpdateSoftFields(update)
            update.stop_names.isNotEmpty() -> mergeStopNamesOnly(update.stop_names).let { it.mergePlanUpdateSoftFields(update) }
            else -> mergePlanUpdateSoftFields(update)
        }
        return merged.withDerivedDayNumbers()
    }

    /** Rebuilds the stop list in the order of [names], reusing metadata of existing stops matched case-insensitively. */
    private fun mergeStopNamesOnly(names: List<String>): TourDraft {
        // Existing stops are queued per trimmed lowercase name, so duplicates are matched in
        // order. With two old "Museum" stops and the names ["museum", "Museum", "Museum"], the
        // first two take the old stops' metadata in turn and the third gets defaults.
        val pool = effectiveStops.groupBy { it.name.trim().lowercase() }.mapValues { (_, list) -> ArrayDeque(list) }
        val ordered = names
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { name ->
                val bucket = pool[name.lowercase()]
                // A name with no match gets day 1, priority 50, status PLANNED, maps lookup on and
                // an empty note. Old stops whose names are missing from the list are dropped.
                val existing = bucket?.removeFirstOrNull()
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
        // stopNames and stops are written together so effectiveStops and toDto agree. Legs are
        // pruned against the new stop order, because legs tied to dropped stops no longer apply.
        return copy(
            stopNames = ordered.map { it.name },
            stops = ordered,
            transportLegs = pruneTransportLegsForStops(transportLegs, ordered),
        )
    }

    companion object {
        /**
         * Dates are normalized to ISO local dates when possible and otherwise kept as stored.
         * Coordinates, maps ids and address text come from the matching address row found by
         * forPlace, not from the place row. Each address gets the local id "addr-" plus its server
         * id, or the row id when there is no server id, and that same fallback fills
         * serverAddressId.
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
                // A null place note becomes an empty string, matching the non-null note field that
                // the merges expect.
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
                    // Only candidates with a blank status, or CANDIDATE or PLANNED in any letter
                    // case, are loaded; rows with any other status are left out of the draft.
                    st.isBlank() || st.equals("CANDIDATE", ignoreCase = true) ||
                        st.equals("PLANNED", ignoreCase = true)
                }
                .map { p ->
                    val addr = addresses.forPlace(p)
                    DraftCandidatePoi(
                        name = p.name,
                        description = p.note.orEmpty(),
                        latitude = addr?.latitude,
                        longitude = addr?.longitude,
                        serverPoiId = p.serverPlaceId,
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
                // Lodging maps check-in and check-out to the place's arrive and leave dates and
                // keeps the current-lodging flag.
                DraftAccommodation(
                name = a.name,
                address = addr?.address,
                latitude = addr?.latitude,
                longitude = addr?.longitude,
                checkInDate = TourDateFormats.normalizeIsoLocalDate(a.arriveDate) ?: a.arriveDate,
                checkOutDate = TourDateFormats.normalizeIsoLocalDate(a.leaveDate) ?: a.leaveDate,
                notes = a.note,
                isCurrent = a.isCurrentLodging,
                serverAccommodationId = a.serverPlaceId,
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

/**
 * Replaces every place type that appears in incoming and keeps all other types untouched. Sending
 * only STOP rows keeps POIs and lodging but drops any old stop that was not sent again. Each
 * incoming field overrides the matched entry only when it is non-null and non-blank.
 */
internal fun TourDraft.mergePlaces(incoming: List<PlaceDto>): TourDraft {
    // Snapshot of the plan before the merge. It is used for matching and for keeping entries of
    // types that were not sent.
    val previous = planEntries()
    // Local ids already claimed, so no previous entry is matched to two incoming rows.
    val usedLocalIds = mutableSetOf<String>()
    // Queues per type and name key, so duplicate names match previous entries one by one in list
    // order.
    val previousByKey = previous.groupBy { placeKey(it.type.name, it.name) }.mapValues { ArrayDeque(it.value) }
    // The set of types present in the incoming rows. Previous entries of these types are only kept
    // if an incoming row matches them.
    val incomingTypes = incoming.map { normalizePlaceType(it.type) }.toSet()
    val entries = incoming.mapNotNull { dto ->
        val name = dto.name.trim()
        // Rows with blank names are skipped and never match or keep a previous entry.
        if (name.isEmpty()) return@mapNotNull null
        // valueOf needs the normalized type string to be one of the PlanEntryType constant names.
        val type = PlanEntryType.valueOf(normalizePlaceType(dto.type))
        // Prefer an unused entry with the same server id, else the next entry with the same type and name.
        val byId = dto.id?.let { id ->
            previous.firstOrNull { it.serverPlaceId == id && it.localId !in usedLocalIds }
        }
        // An id match also removes that entry from its name queue, so a later row with the same
        // name cannot claim it again.
        val match = if (byId != null) {
            usedLocalIds += byId.localId
            previousByKey[placeKey(byId.type.name, byId.name)]?.removeAll { it.localId == byId.localId }
            byId
        } else {
            // With no id match, the first unclaimed previous entry of the same type and name is
            // used and marked as claimed.
            previousByKey[placeKey(type.name, name)]?.removeFirstOrNull()?.also { usedLocalIds += it.localId }
        }
        // A new entry gets a local id built from the lowercase type and the name, for example
        // "stop-Louvre".
        PlanEntry(
            localId = match?.localId ?: "${type.name.lowercase()}-$name",
            type = type,
            name = name,
            serverPlaceId = dto.id ?: match?.serverPlaceId,
            mapsPlaceId = dto.maps_place_id ?: dto.location?.maps_place_id ?: match?.mapsPlaceId,
            mapsPlaceSearchTerm = dto.maps_place_search_term?.blankToNull()
                ?: dto.location?.maps_place_search_term?.blankToNull()
                ?: match?.mapsPlaceSearchTerm,
            worthLookingUpOnMaps = if (!dto.worth_looking_up_on_maps) {
                false
            } else {
                match?.worthLookingUpOnMaps ?: true
            },
            latitude = dto.lat ?: dto.location?.lat ?: match?.latitude,
            longitude = dto.lng ?: dto.location?.lng ?: match?.longitude,
            arriveDate = dto.arrive_date?.blankToNull()?.let { TourDateFormats.normalizeIsoLocalDate(it) ?: it }
                ?: match?.arriveDate,
            arriveTime = dto.arrive_time?.blankToNull() ?: match?.arriveTime,
            leaveDate = dto.leave_date?.blankToNull()?.let { TourDateFormats.normalizeIsoLocalDate(it) ?: it }
                ?: match?.leaveDate,
            leaveTime = dto.leave_time?.blankToNull() ?: match?.leaveTime,
            datetimeNote = dto.datetime_note?.blankToNull() ?: match?.datetimeNote,
            day = dto.day_number ?: match?.day ?: if (type == PlanEntryType.STOP) 1 else null,
            priority = dto.priority.takeIf { it in 1..100 && it != 50 } ?: match?.priority ?: 50,
            status = dto.status?.blankToNull() ?: match?.status ?: defaultPlaceStatus(type),
            dwellMinutes = dto.dwell_minutes?.takeIf { it > 0 } ?: match?.dwellMinutes,
            travelThereUsingTransportMode = dto.travel_there_using_transport_mode?.blankToNull()
                ?: match?.travelThereUsingTransportMode,
            travelDurationS = dto.travel_duration_s ?: match?.travelDurationS,
            travelDistanceM = dto.travel_distance_m ?: match?.travelDistanceM,
            detourMeters = dto.detour_meters ?: match?.detourMeters,
            address = dto.address?.blankToNull()
                ?: dto.location?.address?.blankToNull()
                ?: match?.address,
            addressId = dto.address_id ?: match?.addressId,
            note = dto.note?.blankToNull() ?: match?.note.orEmpty(),
        )
    }
    // Only entries of types absent from incoming and never matched by a row survive unchanged.
    val preserved = previous.filter {
        it.type.name !in incomingTypes && it.localId !in usedLocalIds
    }
    // Legs are pruned against the merged stops, then the address catalog is rebuilt from the
    // merged places.
    val merged = withPlanEntries(entries + preserved)
    return merged
        .copy(transportLegs = pruneTransportLegsForStops(merged.transportLegs, merged.effectiveStops))
        .materializeAddressCatalogFromPlaces()
}

/**
 * The NUL separator keeps the type and the name apart, so the key for STOP and " Louvre " is
 * "STOP", NUL, then "louvre". The type is used as given and only the name is trimmed and
 * lowercased.
 */
private fun placeKey(type: String, name: String): String =
    "$type\u0000${name.trim().lowercase()}"

/**
 * Gives zero to two keys, "id:" plus the lowercase maps id and "name:" plus the lowercase name.
 * Two POIs count as the same when any key is shared.
 */
private fun placePoiKeys(mapsPlaceId: String?, name: String): Set<String> = buildSet {
    mapsPlaceId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { add("id:$it") }
    name.trim().lowercase().takeIf { it.isNotEmpty() }?.let { add("name:$it") }
}

/**
 * The top-level maps id is preferred over the one nested in location, and blank values count as
 * missing.
 */
private fun PlaceDto.poiMapsId(): String? =
    maps_place_id?.trim()?.takeIf { it.isNotEmpty() }
        ?: location?.maps_place_id?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Ranks how well a row is located: a positive address id adds 4, a maps id adds 2, any address
 * text adds 1, and a full coordinate pair adds 1, for at most 8. A row with address id 12 and a
 * maps id scores 6.
 */
private fun PlaceDto.poiLocatedScore(): Int {
    var score = 0
    if ((address_id ?: 0L) > 0) score += 4
    if (!poiMapsId().isNullOrBlank()) score += 2
    if (!address?.trim().isNullOrEmpty() || !location?.address?.trim().isNullOrEmpty()) score += 1
    if ((lat ?: location?.lat) != null && (lng ?: location?.lng) != null) score += 1
    return score
}

/**
 * Uses the same weights as the PlaceDto score, so existing entries and incoming rows rank on one
 * scale.
 */
private fun PlanEntry.poiLocatedScore(): Int {
    var score = 0
    if ((addressId ?: 0L) > 0) score += 4
    if (!mapsPlaceId.isNullOrBlank()) score += 2
    if (!address.isNullOrBlank()) score += 1
    if (latitude != null && longitude != null) score += 1
    return score
}

/**
 * Keeps one row per trimmed lowercase name, in order of each name's first appearance, because the
 * linked map keeps a key's position when its value is replaced.
 */
private fun List<PlaceDto>.collapseProposedPlaceDtos(): List<PlaceDto> {
    val byName = linkedMapOf<String, PlaceDto>()
    for (place in this) {
        val nameKey = place.name.trim().lowercase()
        if (nameKey.isEmpty()) continue
        val existing = byName[nameKey]
        // A later row replaces an earlier one only if it scores at least as well, so ties go to
        // the later row. A row scoring 3 after one scoring 6 is skipped.
        if (existing != null && place.poiLocatedScore() < existing.poiLocatedScore()) continue
        val merged = when {
            // A replacing row without an id takes the earlier row's id, so the server link
            // survives the collapse.
            existing?.id != null && place.id == null ->
                place.copy(id = existing.id)
            else -> place
        }
        byName[nameKey] = merged
    }
    return byName.values.toList()
}

/**
 * Same collapse for existing entries, except that the winner always takes the first entry's
 * localId and takes its serverPlaceId only when it has none itself.
 */
private fun List<PlanEntry>.collapseProposedEntries(): List<PlanEntry> {
    val byName = linkedMapOf<String, PlanEntry>()
    for (entry in this) {
        val nameKey = entry.name.trim().lowercase()
        if (nameKey.isEmpty()) continue
        val existing = byName[nameKey]
        if (existing != null && entry.poiLocatedScore() < existing.poiLocatedScore()) continue
        val merged = when {
            existing != null && entry.serverPlaceId == null ->
                entry.copy(
                    localId = existing.localId,
                    serverPlaceId = existing.serverPlaceId,
                )
            existing != null ->
                entry.copy(
                    localId = existing.localId,
                )
            else -> entry
        }
        byName[nameKey] = merged
    }
    return byName.values.toList()
}

/**
 * Turns an entry back into a place row so existing POIs can go through mergePlaces with the
 * incoming ones and match themselves again by server id or name. A blank note is sent as null so
 * the match's note is kept.
 */
private fun PlanEntry.toPlaceDto(): PlaceDto =
    PlaceDto(
        id = serverPlaceId,
        type = type.name,
        name = name,
        maps_place_id = mapsPlaceId,
        maps_place_search_term = mapsPlaceSearchTerm,
        worth_looking_up_on_maps = worthLookingUpOnMaps,
        lat = latitude,
        lng = longitude,
        arrive_date = arriveDate,
        arrive_time = arriveTime,
        leave_date = leaveDate,
        leave_time = leaveTime,
        datetime_note = datetimeNote,
        day_number = day,
        priority = priority,
        status = status,
        dwell_minutes = dwellMinutes,
        travel_there_using_transport_mode = travelThereUsingTransportMode,
        travel_duration_s = travelDurationS,
        travel_distance_m = travelDistanceM,
        detour_meters = detourMeters,
        address = address,
        address_id = addressId,
        note = note.ifBlank { null },
    )

/**
 * Adds proposed POIs without dropping stops or existing POIs from the plan.
 * Rows with the same name collapse to the best-located one, reusing the earlier [localId].
 */
fun TourDraft.mergeProposedPois(incoming: List<PlaceDto>): TourDraft {
    // Only named POI rows are considered, and duplicate names collapse to the best located row
    // first.
    val incomingPois = incoming
        .filter { normalizePlaceType(it.type) == "POINT_OF_INTEREST" && it.name.isNotBlank() }
        .collapseProposedPlaceDtos()
    // With no POIs to add, the draft comes back unchanged, with no leg pruning or address
    // rebuilding.
    if (incomingPois.isEmpty()) return this
    // Keys of every incoming POI, used to find which existing POIs the incoming rows replace.
    val incomingKeys = incomingPois.flatMap { placePoiKeys(it.poiMapsId(), it.name) }.toSet()
    // Because mergePlaces drops previous POIs that no row matches, existing POIs are sent again
    // unless they share a maps id or name with an incoming row. Stops and lodging survive because
    // no STOP or LODGING rows are sent.
    val existingPois = planEntries()
        .filter { it.type == PlanEntryType.POINT_OF_INTEREST }
        .collapseProposedEntries()
        .filter { entry -> placePoiKeys(entry.mapsPlaceId, entry.name).none { it in incomingKeys } }
        .map { it.toPlaceDto() }
    // Incoming rows come first, so they claim matching previous entries before the re-sent ones
    // do.
    return mergePlaces(incomingPois + existingPois)
}

/**
 * Lodging has no default status and stays null unless a status is supplied.
 */
private fun defaultPlaceStatus(type: PlanEntryType): String? = when (type) {
    PlanEntryType.STOP -> "PLANNED"
    PlanEntryType.POINT_OF_INTEREST -> "CANDIDATE"
    PlanEntryType.LODGING -> null
}

/**
 * Returns the trimmed text, so every value merged through this is stored without surrounding
 * spaces.
 */
private fun String.blankToNull(): String? = trim().takeIf { it.isNotEmpty() }

/**
 * Null or blank interview fields keep the current values, and recognized enum values are stored by
 * their parsed names.
 */
internal fun TourDraft.mergeInterviewSoftFields(response: InterviewResponseDto): TourDraft {
    val nextPlanKind = response.transport_plan_kind?.blankToNull()
        ?.let { TransportPlanKind.parseOrDefault(it).name }
        ?: transportPlanKind
    // Legs are kept only when the resulting plan kind is MULTIPLE; any other kind clears them.
    val nextLegs =
        if (TransportPlanKind.parseOrDefault(nextPlanKind) == TransportPlanKind.MULTIPLE) {
            // The receiver's stops are used here, and in mergeFrom that receiver is the draft
            // after the place merge.
            mergeTransportLegs(
                existing = transportLegs,
                incoming = response.transport_legs,
                stops = effectiveStops,
            )
        } else {
            emptyList()
        }
    val draft = copy(
        title = response.title?.blankToNull() ?: title,
        interests = response.interests?.blankToNull() ?: interests,
        pace = response.pace?.blankToNull()?.let { Pace.parseOrDefault(it).name } ?: pace,
        paceNote = response.pace_note?.blankToNull() ?: paceNote,
        startDate = response.start_date?.blankToNull()?.let { TourDateFormats.normalizeIsoLocalDate(it) ?: it } ?: startDate,
        endDate = response.end_date?.blankToNull()?.let { TourDateFormats.normalizeIsoLocalDate(it) ?: it } ?: endDate,
        datesNotes = response.dates_notes?.blankToNull() ?: datesNotes,
        transportLegs = nextLegs,
        tourScope = response.tour_scope?.trim()?.uppercase()
            ?.takeIf { it == "SITE" || it == "CITY_DAY" || it == "TRIP" }
            ?: tourScope,
        rollingSummary = response.rolling_summary?.blankToNull() ?: rollingSummary,
        shortDescription = response.short_description?.blankToNull() ?: shortDescription,
        startTime = response.start_time?.blankToNull() ?: startTime,
        endTime = response.end_time?.blankToNull() ?: endTime,
        transportNotes = response.transport_notes?.blankToNull() ?: transportNotes,
        transportPlanKind = nextPlanKind,
        transportMode = response.transport_mode?.blankToNull()
            ?.let { TransportMode.parseOrDefault(it).name } ?: transportMode,
        maxHoursOnRoad = response.max_hours_on_road?.blankToNull() ?: maxHoursOnRoad,
    )
    // Addresses are merged last, onto the draft that already holds the updated fields.
    return draft.upsertDraftAddresses(response.addresses.orEmpty())
}

/**
 * Same rules as the interview merge, except that this one leaves tourScope unchanged.
 */
internal fun TourDraft.mergePlanUpdateSoftFields(update: PlanUpdateDto): TourDraft {
    val nextPlanKind = update.transport_plan_kind.blankToNull()
        ?.let { TransportPlanKind.parseOrDefault(it).name }
        ?: transportPlanKind
    // A kind other than MULTIPLE clears the legs. A non-empty incoming list replaces them
    // wholesale and keeps their server leg ids, and an empty list keeps the current legs.
    val nextLegs = when {
        TransportPlanKind.parseOrDefault(nextPlanKind) != TransportPlanKind.MULTIPLE -> emptyList()
        update.transport_legs.isNotEmpty() -> update.transport_legs.map { it.toDraftLeg() }
        else -> transportLegs
    }
    val merged = copy(
        title = update.title.blankToNull() ?: title,
        interests = update.interests.blankToNull() ?: interests,
        pace = update.pace.blankToNull()?.let { Pace.parseOrDefault(it).name } ?: pace,
        paceNote = update.pace_note.blankToNull() ?: paceNote,
        startDate = update.start_date.blankToNull()?.let { TourDateFormats.normalizeIsoLocalDate(it) ?: it } ?: startDate,
        endDate = update.end_date.blankToNull()?.let { TourDateFormats.normalizeIsoLocalDate(it) ?: it } ?: endDate,
        datesNotes = update.dates_notes.blankToNull() ?: datesNotes,
        transportLegs = pruneTransportLegsForStops(nextLegs, effectiveStops),
        rollingSummary = update.rolling_summary.blankToNull() ?: rollingSummary,
        shortDescription = update.short_description.blankToNull() ?: shortDescription,
        startTime = update.start_time.blankToNull() ?: startTime,
        endTime = update.end_time.blankToNull() ?: endTime,
        transportNotes = update.transport_notes.blankToNull() ?: transportNotes,
        transportPlanKind = nextPlanKind,
        transportMode = update.transport_mode.blankToNull()?.let { TransportMode.parseOrDefault(it).name } ?: transportMode,
        maxHoursOnRoad = update.max_hours_on_road.blankToNull() ?: maxHoursOnRoad,
    )
    return merged.upsertDraftAddresses(update.addresses.orEmpty())
}

/**
 * Matches each incoming address by its address key first, and by server id only when that key is
 * empty. Matched rows are replaced in place, keeping order and localId, and new rows are appended.
 */
private fun TourDraft.upsertDraftAddresses(incoming: List<TripAddressDto>): TourDraft {
    if (incoming.isEmpty()) return this
    val next = addresses.toMutableList()
    for (address in incoming) {
        val key = addressKey(address.address)
        val index = when {
            key.isNotEmpty() -> next.indexOfFirst { addressKey(it.address) == key }
            address.id != null -> next.indexOfFirst { it.serverAddressId == address.id }
            else -> -1
        }
        val existing = next.getOrNull(index)
        // A new row's local id uses the server id when present, otherwise a random UUID.
        val localId = existing?.localId ?: "addr-${address.id ?: UUID.randomUUID()}"
        val row = DraftTripAddress(
            localId = localId,
            serverAddressId = address.id ?: existing?.serverAddressId,
            address = address.address?.blankToNull() ?: existing?.address,
            latitude = address.lat ?: existing?.latitude,
            longitude = address.lng ?: existing?.longitude,
            mapsPlaceId = address.maps_place_id ?: existing?.mapsPlaceId,
            mapsPlaceSearchTerm = address.maps_place_search_term ?: existing?.mapsPlaceSearchTerm,
        )
        // An index of -1 means no match, so the row is appended.
        if (index >= 0) next[index] = row else next.add(row)
    }
    return copy(addresses = next)
}

private fun mergeTransportLegs(
    existing: List<DraftTransportLeg>,
    incoming: List<InterviewTransportLegDto>,
    stops: List<DraftStop>,
): List<DraftTransportLeg> {
    // With no incoming legs, the existing ones are kept and pruned against the stops.
    if (incoming.isEmpty()) return pruneTransportLegsForStops(existing, stops)
    val legs = incoming
        .mapNotNull { dto ->
            val mode = TransportMode.fromRaw(dto.mode) ?: return@mapNotNull null
            DraftTransportLeg(
                mode = mode,
                fromServerPlaceId = dto.from_place_id,
                toServerPlaceId = dto.to_place_id,
                fromStopName = dto.from_stop_name?.trim()?.takeIf { it.isNotEmpty() },
                toStopName = dto.to_stop_name?.trim()?.takeIf { it.isNotEmpty() },
                fromDate = dto.from_date?.trim()?.take(10)?.takeIf { it.isNotEmpty() },
                toDate = dto.to_date?.trim()?.take(10)?.takeIf { it.isNotEmpty() },
                fromTime = dto.from_time?.trim()?.takeIf { it.isNotEmpty() },
                toTime = dto.to_time?.trim()?.takeIf { it.isNotEmpty() },
                notes = dto.notes?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    // Incoming legs replace the existing ones completely, and then the result is pruned.
    return pruneTransportLegsForStops(legs, stops)
}

/**
 * The stored mode string is parsed with the same default rule used for the draft's transport mode.
 */
fun TransportLegEntity.toDraftLeg(): DraftTransportLeg =
    DraftTransportLeg(
        mode = TransportMode.parseOrDefault(mode),
        fromServerPlaceId = fromServerPlaceId,
        toServerPlaceId = toServerPlaceId,
        fromStopName = fromStopName,
        toStopName = toStopName,
        fromDate = fromDate,
        toDate = toDate,
        fromTime = fromTime,
        toTime = toTime,
        notes = notes,
        serverTransportLegId = serverTransportLegId,
    )

/**
 * Keeps the server leg id, so legs from a plan update still map to their server rows.
 */
fun TransportLegDto.toDraftLeg(): DraftTransportLeg =
    DraftTransportLeg(
        mode = TransportMode.parseOrDefault(mode),
        fromServerPlaceId = from_place_id,
        toServerPlaceId = to_place_id,
        fromStopName = from_stop_name,
        toStopName = to_stop_name,
        fromDate = from_date,
        toDate = to_date,
        fromTime = from_time,
        toTime = to_time,
        notes = notes,
        serverTransportLegId = id,
    )

/**
 * Dates come from normalizedDateWindow. When it gives null, both dates and both times are left
 * out, so times are only sent together with a date window.
 */
fun DraftTransportLeg.toDto(sortOrder: Int = 0): TransportLegDto {
    val dateWindow = normalizedDateWindow()
    return TransportLegDto(
        id = serverTransportLegId,
        sort_order = sortOrder,
        mode = mode.name,
        from_place_id = fromServerPlaceId,
        to_place_id = toServerPlaceId,
        from_stop_name = fromStopName,
        to_stop_name = toStopName,
        from_date = dateWindow?.first?.toString(),
        to_date = dateWindow?.second?.toString(),
        from_time = fromTime.takeIf { dateWindow != null },
        to_time = toTime.takeIf { dateWindow != null },
        notes = notes,
    )
}

/**
 * Checks only the yyyy-MM-dd shape of the first ten characters, not calendar validity. A valid
 * start S and a different end E give "S/E". A missing, malformed or equal end gives just "S". An
 * invalid start gives null.
 */
fun encodeVisitRange(start: String?, end: String?): String? {
    val left = start?.trim()?.take(10)?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) } ?: return null
    val right = end?.trim()?.take(10)
        ?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
        ?: left
    return if (right != left) "$left/$right" else left
}

/**
 * Splits on "/" and reads at most two parts. Each part that is missing or malformed comes back
 * null, so "S" alone gives (S, null).
 */
fun decodeVisitRange(raw: String?): Pair<String?, String?> {
    if (raw.isNullOrBlank()) return null to null
    val parts = raw.trim().split('/')
    val start = parts.getOrNull(0)?.take(10)?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
    val end = parts.getOrNull(1)?.take(10)?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
    return start to end
}

/**
 * Day numbers are inclusive, so arriving on the start date is day 1 and arriving two days later is
 * day 3. An arrival before the start gives 0 or a negative number.
 */
fun dayNumberFromArrive(startDate: String?, arriveDate: String?): Int? {
    if (arriveDate.isNullOrBlank() || startDate.isNullOrBlank()) return null
    val start = TourDateFormats.parseLocalDate(startDate) ?: return null
    val arrive = TourDateFormats.parseLocalDate(arriveDate) ?: return null
    return (ChronoUnit.DAYS.between(start, arrive) + 1).toInt()
}

/**
 * An entry with a parsable arrival date takes the day derived from it, replacing any stored day.
 * Entries without one keep their day.
 */
fun TourDraft.withDerivedDayNumbers(): TourDraft {
    var changed = false
    val next = planEntries().map { entry ->
        val derivedDay = dayNumberFromArrive(startDate, entry.arriveDate)
        if (derivedDay != null && derivedDay != entry.day) {
            changed = true
            entry.copy(day = derivedDay)
        } else {
            entry
        }
    }
    // The same instance comes back when no day changed, so the plan is not rebuilt through
    // withPlanEntries.
    return if (changed) withPlanEntries(next) else this
}

/**
 * The inverse of dayNumberFromArrive: day 1 is the start date and day 3 is two days later. A null
 * day, a day below 1, or a start that fails LocalDate.parse gives null.
 */
fun dateFromDayNumber(startDate: String?, day: Int?): String? {
    if (day == null || day < 1 || startDate.isNullOrBlank()) return null
    return runCatching {
        LocalDate.parse(startDate.trim().take(10))
            .plusDays((day - 1).toLong())
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
    }.getOrNull()
}

/**
 * Builds the arrival value for a stop: an explicit visit range wins, and otherwise the date is
 * taken from the day number and the trip start.
 */
fun encodeStopVisitArrival(
    visitDate: String?,
    visitEndDate: String?,
    day: Int?,
    tripStartDate: String?,
): String? {
    encodeVisitRange(visitDate, visitEndDate)?.let { return it }
    // A date taken from the day number is always a single day, because the end is passed as null.
    val inferred = dateFromDayNumber(tripStartDate, day) ?: return null
    return encodeVisitRange(inferred, null)
}
