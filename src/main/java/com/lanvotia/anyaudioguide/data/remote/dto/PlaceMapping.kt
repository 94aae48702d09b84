package com.lanvotia.anyaudioguide.data.remote.dto

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity

/**
 * Normalize server place type strings (case-insensitive, trimmed).
 * Known aliases map to "POINT_OF_INTEREST" or "LODGING"; null and unknown strings map to "STOP".
 */
fun normalizePlaceType(raw: String?): String {
    // Kotlin's uppercase() ignores the device locale, so "poi" still becomes "POI" under a Turkish
    // locale, where a locale-aware upper-casing would turn the "i" into a dotted capital. A null
    // raw makes the whole subject null, which matches no listed alias and lands in the else branch
    // along with unknown text, so no exception is thrown. Blank input trims to "" and also gives
    // "STOP". Examples: " hotel " gives "LODGING", "Candidate" gives "POINT_OF_INTEREST". The
    // result is always one of three fixed strings, so PlaceEntity.type never holds raw server
    // text.
    return when (raw?.trim()?.uppercase()) {
        "POINT_OF_INTEREST", "POI", "CANDIDATE" -> "POINT_OF_INTEREST"
        "LODGING", "HOTEL", "ACCOMMODATION" -> "LODGING"
        else -> "STOP"
    }
}

/**
 * Converts a [PlaceDto] to its local [PlaceEntity] (without its [TripAddressEntity]).
 * The server's `id` is stored as [PlaceEntity.serverPlaceId]; the local `id` is left to its default.
 *
 * [fallbackSortOrder] is used as the persisted sort order only when the server sort order
 * is not positive; an explicit positive server sort order always wins.
 */
fun PlaceDto.toEntity(tripId: Long, fallbackSortOrder: Int = 0): PlaceEntity = PlaceEntity(
    tripId = tripId,
    serverPlaceId = id,
    type = normalizePlaceType(type),
    sortOrder = sort_order.takeIf { it > 0 } ?: fallbackSortOrder,
    name = name,
    worthLookingUpOnMaps = worth_looking_up_on_maps,
    arriveDate = arrive_date,
    arriveTime = arrive_time,
    leaveDate = leave_date,
    leaveTime = leave_time,
    datetimeNote = datetime_note,
    day = day_number,
    priority = priority,
    status = status,
    dwellMinutes = dwell_minutes,
    travelThereUsingTransportMode = travel_there_using_transport_mode,
    travelDurationS = travel_duration_s,
    travelDistanceM = travel_distance_m,
    detourMeters = detour_meters,
    addressId = address_id,
    note = note,
)

/**
 * Builds the outbound [PlaceDto] for a local [PlaceEntity].
 *
 * [addr] is the paired local [TripAddressEntity]. Its server-assigned address id is
 * emitted as `address_id` only when positive; when [addr] is null the address fields are null.
 */
fun PlaceEntity.toDto(addr: TripAddressEntity? = null): PlaceDto = PlaceDto(
    id = serverPlaceId,
    type = type,
    sort_order = sortOrder,
    name = name,
    maps_place_id = addr?.mapsPlaceId,
    maps_place_search_term = addr?.mapsPlaceSearchTerm,
    worth_looking_up_on_maps = worthLookingUpOnMaps,
    lat = addr?.latitude,
    lng = addr?.longitude,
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
    address = addr?.address,
    address_id = addr?.serverAddressId?.takeIf { it > 0 },
    note = note,
)

/** Converts a server address row to its local entity. */
fun TripAddressDto.toEntity(tripId: Long): TripAddressEntity = TripAddressEntity(
    tripId = tripId,
    serverAddressId = id,
    address = address,
    latitude = lat,
    longitude = lng,
    mapsPlaceId = maps_place_id,
    mapsPlaceSearchTerm = maps_place_search_term,
)

/** Converts a local address row to its outbound DTO. */
fun TripAddressEntity.toDto(): TripAddressDto = TripAddressDto(
    id = serverAddressId,
    address = address,
    lat = latitude,
    lng = longitude,
    maps_place_id = mapsPlaceId,
    maps_place_search_term = mapsPlaceSearchTerm,
)
