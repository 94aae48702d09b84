/*
 * Converts a TourDraft's three separate place lists (stops, candidate POIs and accommodations)
 * into one flat list of PlanEntry values and back again, so edits can work on a single shape and
 * then be split out by type. The edit functions read the current entries through planEntries,
 * change that list and rebuild the draft with withPlanEntries. Replace and remove then hand the
 * result to pruneTransportLegsForStops. A second strand keeps the draft's address catalog in step
 * with the entries: materializeAddressCatalogFromPlaces creates or merges catalog rows and writes
 * the resulting addressId back to each entry, and withUpdatedAddress pushes an edited row into the
 * entries that share its id. findForMapEdit finds an entry from a map selection by type, id and
 * name.
 */
package com.lanvotia.anyaudioguide.domain.model

import java.util.UUID

/**
 * One place in a tour plan, of any kind, holding all the fields the three draft types carry; type
 * decides which draft list it goes back to. The default localId is a random UUID, but entries
 * built by planEntries get a derived id instead.
 */
data class PlanEntry(
    val localId: String = UUID.randomUUID().toString(),
    val type: PlanEntryType,
    val name: String,
    val serverPlaceId: Long? = null,
    val mapsPlaceId: String? = null,
    val mapsPlaceSearchTerm: String? = null,
    val worthLookingUpOnMaps: Boolean = true,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val arriveDate: String? = null,
    val arriveTime: String? = null,
    val leaveDate: String? = null,
    val leaveTime: String? = null,
    val datetimeNote: String? = null,
    val day: Int? = null,
    val priority: Int = 50,
    val status: String? = null,
    val dwellMinutes: Int? = null,
    val travelThereUsingTransportMode: String? = null,
    val travelDurationS: Double? = null,
    val travelDistanceM: Double? = null,
    val detourMeters: Int? = null,
    val address: String? = null,
    val addressId: Long? = null,
    val note: String = "",
) {
    /**
     * Only a non-blank address counts, so an entry with coordinates and no address reports false.
     */
    val hasLocation: Boolean get() = !address.isNullOrBlank()
    /** Derived from the status; not part of the stored row. */
    val isCurrent: Boolean get() = status.equals("CURRENT", ignoreCase = true)

    /**
     * Only the type changes; the entry moves to another draft list the next time withPlanEntries
     * runs, so STOP to LODGING turns it into a DraftAccommodation.
     */
    fun withType(next: PlanEntryType): PlanEntry = copy(type = next)
}


/**
 * The result lists all stops, then all POIs, then all lodging, each in its source order. The
 * localId is prefix, server id (or list index when the id is null) and name, so a stop at index 2
 * with no server id named "Museum" gets "stop-2-Museum". Two entries of one kind with equal server
 * id and name share a localId.
 */
fun TourDraft.planEntries(): List<PlanEntry> {
    // Reads effectiveStops rather than stops; visitDate, visitEndDate and timeHint fill the arrive
    // and leave fields.
    val stops = effectiveStops.mapIndexed { index, stop ->
        PlanEntry(
            localId = "stop-${stop.serverPlaceId ?: index}-${stop.name}",
            type = PlanEntryType.STOP,
            name = stop.name,
            serverPlaceId = stop.serverPlaceId,
            mapsPlaceId = stop.mapsPlaceId,
            mapsPlaceSearchTerm = stop.mapsPlaceSearchTerm,
            worthLookingUpOnMaps = stop.worthLookingUpOnMaps,
            latitude = stop.latitude,
            longitude = stop.longitude,
            arriveDate = stop.visitDate,
            arriveTime = stop.timeHint,
            leaveDate = stop.visitEndDate,
            leaveTime = stop.leaveTime,
            datetimeNote = stop.datetimeNote,
            day = stop.day,
            priority = stop.priority,
            status = stop.status,
            dwellMinutes = stop.dwellMinutes,
            travelThereUsingTransportMode = stop.travelThereUsingTransportMode,
            travelDurationS = stop.travelDurationS,
            travelDistanceM = stop.travelDistanceM,
            detourMeters = stop.detourMeters,
            address = stop.address,
            addressId = stop.addressId,
            note = stop.note
        )
    }
    // The POI description travels in note, and serverPoiId becomes serverPlaceId; toDraftPoi maps
    // both back.
    val pois = candidatePois.mapIndexed { index, poi ->
        PlanEntry(
            localId = "poi-${poi.serverPoiId ?: index}-${poi.name}",
            type = PlanEntryType.POINT_OF_INTEREST,
            name = poi.name,
            serverPlaceId = poi.serverPoiId,
            mapsPlaceId = poi.mapsPlaceId,
            mapsPlaceSearchTerm = poi.mapsPlaceSearchTerm,
            worthLookingUpOnMaps = poi.worthLookingUpOnMaps,
            latitude = poi.latitude,
            longitude = poi.longitude,
            arriveDate = poi.arriveDate,
            arriveTime = poi.arriveTime,
            leaveDate = poi.leaveDate,
            leaveTime = poi.leaveTime,
            datetimeNote = poi.datetimeNote,
            day = poi.day,
            priority = poi.priority,
            status = poi.status,
            dwellMinutes = poi.dwellMinutes,
            travelThereUsingTransportMode = poi.travelThereUsingTransportMode,
            travelDurationS = poi.travelDurationS,
            travelDistanceM = poi.travelDistanceM,
            detourMeters = poi.detourMeters,
            address = poi.address,
            addressId = poi.addressId,
            note = poi.description
        )
    }
    // Lodging keeps its own status when set; otherwise a true isCurrent becomes status "CURRENT",
    // so PlanEntry.isCurrent reads true. Null notes become an empty note.
    val lodging = accommodations.mapIndexed { index, accommodation ->
        PlanEntry(
            localId = "lodging-${accommodation.serverAccommodationId ?: index}-${accommodation.name}",
            type = PlanEntryType.LODGING,
            name = accommodation.name,
            serverPlaceId = accommodation.serverAccommodationId,
            mapsPlaceId = accommodation.mapsPlaceId,
            mapsPlaceSearchTerm = accommodation.mapsPlaceSearchTerm,
            worthLookingUpOnMaps = accommodation.worthLookingUpOnMaps,
            latitude = accommodation.latitude,
            longitude = accommodation.longitude,
            arriveDate = accommodation.checkInDate,
            arriveTime = accommodation.arriveTime,
            leaveDate = accommodation.checkOutDate,
            leaveTime = accommodation.leaveTime,
            datetimeNote = accommodation.datetimeNote,
            day = accommodation.day,
            priority = accommodation.priority,
            status = accommodation.status ?: if (accommodation.isCurrent) PLACE_STATUS_CURRENT else null,
            dwellMinutes = accommodation.dwellMinutes,
            travelThereUsingTransportMode = accommodation.travelThereUsingTransportMode,
            travelDurationS = accommodation.travelDurationS,
            travelDistanceM = accommodation.travelDistanceM,
            detourMeters = accommodation.detourMeters,
            address = accommodation.address,
            addressId = accommodation.addressId,
            note = accommodation.notes.orEmpty()
        )
    }
    return stops + pois + lodging
}

/**
 * PlanEntry.isCurrent tests for this string, ignoring case, so lodging marked current survives the
 * round trip.
 */
const val PLACE_STATUS_CURRENT = "CURRENT"

/**
 * Inverse of planEntries: entries are split by type, keeping their relative order, and all three
 * lists are replaced, with stopNames rebuilt from the stop names. The toDraft functions drop
 * localId, so ids are derived again on the next planEntries call.
 */
fun TourDraft.withPlanEntries(entries: List<PlanEntry>): TourDraft {
    val stops = entries
        .filter { it.type == PlanEntryType.STOP }
        .map { it.toDraftStop() }
    val pois = entries
        .filter { it.type == PlanEntryType.POINT_OF_INTEREST }
        .map { it.toDraftPoi() }
    val lodging = entries
        .filter { it.type == PlanEntryType.LODGING }
        .map { it.toDraftLodging() }
    return copy(
        stopNames = stops.map { it.name },
        stops = stops,
        candidatePois = pois,
        accommodations = lodging
    )
}

/**
 * Arrive date and time become visitDate and timeHint.
 */
fun PlanEntry.toDraftStop(): DraftStop =
    DraftStop(
        name = name,
        day = day,
        priority = priority,
        dwellMinutes = dwellMinutes,
        latitude = latitude,
        longitude = longitude,
        visitDate = arriveDate,
        visitEndDate = leaveDate,
        timeHint = arriveTime,
        serverPlaceId = serverPlaceId,
        mapsPlaceId = mapsPlaceId,
        mapsPlaceSearchTerm = mapsPlaceSearchTerm,
        worthLookingUpOnMaps = worthLookingUpOnMaps,
        leaveTime = leaveTime,
        datetimeNote = datetimeNote,
        status = status,
        travelThereUsingTransportMode = travelThereUsingTransportMode,
        travelDurationS = travelDurationS,
        travelDistanceM = travelDistanceM,
        detourMeters = detourMeters,
        address = address,
        addressId = addressId,
        note = note
    )

fun PlanEntry.toDraftPoi(): DraftCandidatePoi =
    DraftCandidatePoi(
        name = name,
        description = note,
        latitude = latitude,
        longitude = longitude,
        serverPoiId = serverPlaceId,
        mapsPlaceId = mapsPlaceId,
        mapsPlaceSearchTerm = mapsPlaceSearchTerm,
        worthLookingUpOnMaps = worthLookingUpOnMaps,
        arriveDate = arriveDate,
        arriveTime = arriveTime,
        leaveDate = leaveDate,
        leaveTime = leaveTime,
        datetimeNote = datetimeNote,
        day = day,
        priority = priority,
        status = status,
        dwellMinutes = dwellMinutes,
        travelThereUsingTransportMode = travelThereUsingTransportMode,
        travelDurationS = travelDurationS,
        travelDistanceM = travelDistanceM,
        detourMeters = detourMeters,
        address = address,
        addressId = addressId
    )

/**
 * A blank note becomes null notes, and isCurrent is recomputed from status, so a status of
 * "current" in any case sets it.
 */
fun PlanEntry.toDraftLodging(): DraftAccommodation =
    DraftAccommodation(
        name = name,
        address = address,
        latitude = latitude,
        longitude = longitude,
        checkInDate = arriveDate,
        checkOutDate = leaveDate,
        notes = note.takeIf { it.isNotBlank() },
        isCurrent = isCurrent,
        serverAccommodationId = serverPlaceId,
        mapsPlaceId = mapsPlaceId,
        mapsPlaceSearchTerm = mapsPlaceSearchTerm,
        worthLookingUpOnMaps = worthLookingUpOnMaps,
        arriveTime = arriveTime,
        leaveTime = leaveTime,
        datetimeNote = datetimeNote,
        day = day,
        priority = priority,
        status = status,
        dwellMinutes = dwellMinutes,
        travelThereUsingTransportMode = travelThereUsingTransportMode,
        travelDurationS = travelDurationS,
        travelDistanceM = travelDistanceM,
        detourMeters = detourMeters,
        addressId = addressId
    )

/**
 * Every entry whose localId matches is swapped for updated, keeping the old localId; with no match
 * the entries are rebuilt as they were. Since ids are derived from server id or index plus name,
 * changing either gives the entry a different localId on the next call.
 */
fun TourDraft.replacePlanEntry(localId: String, updated: PlanEntry): TourDraft {
    val entries = planEntries().map { entry ->
        if (entry.localId == localId) updated.copy(localId = localId) else entry
    }
    val next = withPlanEntries(entries)
    // The rebuilt draft's legs and effective stops go to pruneTransportLegsForStops, and its
    // result replaces transportLegs; withPlanEntries alone leaves the legs untouched.
    return next.copy(transportLegs = pruneTransportLegsForStops(next.transportLegs, next.effectiveStops))
}

/**
 * Walks the entries and gives each one that has an address, search term, coordinate pair or
 * addressId a matching row in the address catalog, then points the entry at that row. The entry
 * list is read once before the loop; replacements change only addressId and address, neither of
 * which is part of a localId.
 */
fun TourDraft.materializeAddressCatalogFromPlaces(): TourDraft {
    var draft = this
    val catalog = draft.addresses.toMutableList()
    for (entry in draft.planEntries()) {
        // The address wins over the search term; both are trimmed and a blank value counts as
        // missing, so address "  " with search term "Old Town" gives label "Old Town".
        val label = entry.address?.trim()?.takeIf { it.isNotEmpty() }
            ?: entry.mapsPlaceSearchTerm?.trim()?.takeIf { it.isNotEmpty() }
        val hasCoords = entry.latitude != null && entry.longitude != null
        // Nothing to catalog: no text, no full coordinate pair and no id.
        if (label == null && !hasCoords && entry.addressId == null) continue

        // Rows are matched by addressId first and by addressKey of the label second.
        val existing = entry.addressId?.let { id -> catalog.firstOrNull { it.serverAddressId == id } }
            ?: label?.let { key -> catalog.firstOrNull { addressKey(it.address) == addressKey(key) } }

        // A matched row takes the new label when there is one but keeps its own coordinates and
        // place data, filling only its gaps from the entry.
        val row = if (existing != null) {
            existing.copy(
                address = label ?: existing.address,
                latitude = existing.latitude ?: entry.latitude,
                longitude = existing.longitude ?: entry.longitude,
                mapsPlaceId = existing.mapsPlaceId ?: entry.mapsPlaceId,
                mapsPlaceSearchTerm = existing.mapsPlaceSearchTerm ?: entry.mapsPlaceSearchTerm
            )
        } else {
            // Taken from the random UUID's upper bits; a value of 0 becomes 1, so the id is never
            // zero. The same number also forms the row's localId.
            val syntheticId = (kotlin.math.abs(UUID.randomUUID().mostSignificantBits)).let { if (it == 0L) 1L else it }
            DraftTripAddress(
                localId = "addr-$syntheticId",
                serverAddressId = entry.addressId ?: syntheticId,
                address = label,
                latitude = entry.latitude,
                longitude = entry.longitude,
                mapsPlaceId = entry.mapsPlaceId,
                mapsPlaceSearchTerm = entry.mapsPlaceSearchTerm
            )
        }

        // upsert may merge into a different row than the one found above, so the entry is pointed
        // at the stored row, not at row.
        val stored = catalog.upsert(row)
        // If the entry had no addressId and its new row got id 42, it takes addressId 42 and the
        // row's address. When the ids already match, only a differing address is copied; otherwise
        // the entry stays as it is.
        val updatedEntry = if (stored.serverAddressId != null && entry.addressId != stored.serverAddressId) {
            entry.copy(addressId = stored.serverAddressId, address = stored.address ?: entry.address)
        } else if (stored.address != null && entry.address != stored.address) {
            entry.copy(address = stored.address)
        } else {
            null
        }
        if (updatedEntry != null) {
            // Each change rebuilds the whole draft and prunes transport legs through
            // replacePlanEntry.
            draft = draft.replacePlanEntry(entry.localId, updatedEntry)
        }
    }
    // The catalog list was changed in place across the loop and is attached only here.
    return draft.copy(addresses = catalog)
}

/**
 * Looks for the row to merge into by serverAddressId when addr has one, otherwise by addressKey
 * when that key is non-empty; an id with no matching row appends addr even if a row with the same
 * key exists. On a hit, a non-blank incoming address replaces the old one, while id, coordinates
 * and place fields keep their previous values and only fill gaps. Returns the row as stored.
 */
private fun MutableList<DraftTripAddress>.upsert(addr: DraftTripAddress): DraftTripAddress {
    val key = addressKey(addr.address)
    val idx = when {
        addr.serverAddressId != null -> indexOfFirst { it.serverAddressId == addr.serverAddressId }
        key.isNotEmpty() -> indexOfFirst { addressKey(it.address) == key }
        else -> -1
    }
    if (idx >= 0) {
        val prev = this[idx]
        val merged = prev.copy(
            serverAddressId = prev.serverAddressId ?: addr.serverAddressId,
            address = addr.address?.takeIf { it.isNotBlank() } ?: prev.address,
            latitude = prev.latitude ?: addr.latitude,
            longitude = prev.longitude ?: addr.longitude,
            mapsPlaceId = prev.mapsPlaceId ?: addr.mapsPlaceId,
            mapsPlaceSearchTerm = prev.mapsPlaceSearchTerm ?: addr.mapsPlaceSearchTerm
        )
        this[idx] = merged
        return merged
    }
    add(addr)
    return addr
}

/**
 * Replaces every catalog row that shares updated's serverAddressId or localId, or appends updated
 * when none does. Each entry with that addressId then takes the row's non-null address,
 * coordinates and place fields; a null id updates no entries. Transport legs are not pruned here.
 */
fun TourDraft.withUpdatedAddress(updated: DraftTripAddress): TourDraft {
    val addressId = updated.serverAddressId
    val nextAddresses = addresses.map { existing ->
        when {
            addressId != null && existing.serverAddressId == addressId -> updated
            existing.localId == updated.localId -> updated
            else -> existing
        }
    }.let { list ->
        if (list.any { it.localId == updated.localId || (addressId != null && it.serverAddressId == addressId) }) {
            list
        } else {
            list + updated
        }
    }

    val updatedPlaces = planEntries().map { place ->
        if (addressId != null && place.addressId == addressId) {
            place.copy(
                address = updated.address ?: place.address,
                latitude = updated.latitude ?: place.latitude,
                longitude = updated.longitude ?: place.longitude,
                mapsPlaceId = updated.mapsPlaceId ?: place.mapsPlaceId,
                mapsPlaceSearchTerm = updated.mapsPlaceSearchTerm ?: place.mapsPlaceSearchTerm
            )
        } else {
            place
        }
    }
    return withPlanEntries(updatedPlaces).copy(addresses = nextAddresses)
}

/**
 * Drops every entry with that localId, which can be more than one when derived ids collide, then
 * rebuilds and prunes legs as replacePlanEntry does.
 */
fun TourDraft.removePlanEntry(localId: String): TourDraft {
    val entries = planEntries().filterNot { it.localId == localId }
    val next = withPlanEntries(entries)
    return next.copy(transportLegs = pruneTransportLegsForStops(next.transportLegs, next.effectiveStops))
}

/**
 * Ignores case and surrounding spaces; null or any unknown value falls back to STOP, so " lodging
 * " gives LODGING.
 */
fun planEntryTypeFromPlaceType(placeType: String?): PlanEntryType =
    when (placeType?.trim()?.uppercase()) {
        "POINT_OF_INTEREST" -> PlanEntryType.POINT_OF_INTEREST
        "LODGING" -> PlanEntryType.LODGING
        else -> PlanEntryType.STOP
    }

/**
 * Searches only entries of the mapped type. A positive server id is tried first; if that finds
 * nothing, or the id is null, zero or negative, the trimmed name must equal an entry's untrimmed
 * name exactly. Returns the first match, or null.
 */
fun List<PlanEntry>.findForMapEdit(
    serverPlaceId: Long?,
    placeType: String?,
    placeName: String?
): PlanEntry? {
    val type = planEntryTypeFromPlaceType(placeType)
    val sameType = filter { it.type == type }
    serverPlaceId?.takeIf { it > 0 }?.let { id ->
        sameType.firstOrNull { it.serverPlaceId == id }?.let { return it }
    }
    val name = placeName?.trim().orEmpty()
    if (name.isNotEmpty()) {
        sameType.firstOrNull { it.name == name }?.let { return it }
    }
    return null
}
