/*
 * Stores one place of a trip as a Room row in the places table. Deleting the parent trip row
 * cascades to its places, and indices on tripId and serverPlaceId support lookups by either key.
 * The computed flags read the stored strings and are not columns.
 */
package com.lanvotia.anyaudioguide.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Local place (stop or lodging) of a trip. [tripId] -> [TripEntity.id].
 * [type] is a string from [PlaceType].
 */
@Entity(
    tableName = "places",
    foreignKeys = [ForeignKey(
        entity = TripEntity::class, parentColumns = ["id"], childColumns = ["tripId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("tripId"), Index("serverPlaceId")],
)
/**
 * Leaving id at 0 lets Room assign the key on insert; priority defaults to 50 unless set.
 */
data class PlaceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val tripId: Long,
    val serverPlaceId: Long? = null,
    val type: String = PlaceType.STOP,
    val sortOrder: Int = 0,
    val name: String,
    val worthLookingUpOnMaps: Boolean = true,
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
    val addressId: Long? = null,
    val note: String? = null,
) {
    /**
     * The match is exact and case-sensitive, so "stop" yields false.
     */
    val isStop: Boolean get() = type == PlaceType.STOP
    /**
     * The match ignores case, so "current" yields true; a null status yields false.
     */
    val isCurrentLodging: Boolean get() = status.equals("CURRENT", ignoreCase = true)
}
