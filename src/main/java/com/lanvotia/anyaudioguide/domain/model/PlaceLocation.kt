/*
 * Looks up a place's trip address in a supplied list and reads location details from it. A place
 * matches an address when its positive addressId equals the address's serverAddressId or its local
 * id, and the first match in list order wins. Each getter repeats that lookup and returns null
 * when nothing matches or a text field is blank after trimming.
 */
package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity

/**
 * Null gives an empty string, so " Home " and "home" both give the key "home".
 */
fun addressKey(raw: String?): String =
    raw?.trim()?.lowercase().orEmpty()

fun TripAddressEntity.matchesPlace(place: PlaceEntity): Boolean {
    val addressId = place.addressId ?: return false
    // Zero and negative ids count as absent, so they never match.
    if (addressId <= 0L) return false
    return serverAddressId == addressId || id == addressId
}

fun List<TripAddressEntity>.forPlace(place: PlaceEntity): TripAddressEntity? =
    firstOrNull { it.matchesPlace(place) }

fun List<TripAddressEntity>.forAddressId(addressId: Long?): TripAddressEntity? {
    if (addressId == null || addressId <= 0L) return null
    return firstOrNull { it.serverAddressId == addressId || it.id == addressId }
}

fun PlaceEntity.pinLat(addresses: List<TripAddressEntity>): Double? =
    addresses.forPlace(this)?.latitude

fun PlaceEntity.pinLng(addresses: List<TripAddressEntity>): Double? =
    addresses.forPlace(this)?.longitude

fun PlaceEntity.postalLine(addresses: List<TripAddressEntity>): String? =
    addresses.forPlace(this)?.address?.trim()?.takeIf { it.isNotEmpty() }

fun PlaceEntity.mapsId(addresses: List<TripAddressEntity>): String? =
    addresses.forPlace(this)?.mapsPlaceId?.trim()?.takeIf { it.isNotEmpty() }

fun PlaceEntity.mapsSearchTerm(addresses: List<TripAddressEntity>): String? =
    addresses.forPlace(this)?.mapsPlaceSearchTerm?.trim()?.takeIf { it.isNotEmpty() }

/**
 * True with a maps id alone, or with both coordinates; one coordinate is not enough.
 */
fun PlaceEntity.hasMapLocation(addresses: List<TripAddressEntity>): Boolean =
    mapsId(addresses) != null ||
        (pinLat(addresses) != null && pinLng(addresses) != null)

/** Key built from the place's trip address id, or null when it has no positive id. */
fun PlaceEntity.stayKey(): String? {
    // For example, addressId 7 gives "id:7".
    addressId?.takeIf { it > 0L }?.let { return "id:$it" }
    return null
}
