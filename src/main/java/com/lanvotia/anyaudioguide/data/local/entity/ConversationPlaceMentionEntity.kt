package com.lanvotia.anyaudioguide.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 대화에서 언급된 장소 한 건.
 */
@Entity(
    tableName = "conversation_place_mentions",
    indices = [Index("trip_id")],
    foreignKeys = [
        ForeignKey(
            entity = TripEntity::class,
            parentColumns = ["id"],
            childColumns = ["trip_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = ConversationTurnEntity::class,
            parentColumns = ["id"],
            childColumns = ["server_message_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * server_message_id refers to the id column of ConversationTurnEntity. Deleting that message or the
 * owning trip also deletes this row. An id of 0 lets Room generate the key. lat and lng are
 * nullable independently of each other.
 */
data class ConversationPlaceMentionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "trip_id") val tripId: Long,
    /** FK with CASCADE — message 삭제 시 같이. */
    @ColumnInfo(name = "server_message_id") val serverMessageId: Long,
    /** trip 내 순서. */
    @ColumnInfo(name = "ord") val ord: Int,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "maps_place_id") val mapsPlaceId: String? = null,
    @ColumnInfo(name = "lat") val lat: Double? = null,
    @ColumnInfo(name = "lng") val lng: Double? = null,
    @ColumnInfo(name = "show_photo") val showPhoto: Boolean = false,
    @ColumnInfo(name = "photo_name") val photoName: String? = null,
)
