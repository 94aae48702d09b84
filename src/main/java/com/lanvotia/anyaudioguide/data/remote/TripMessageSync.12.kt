package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceMentionDto
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripMessageSync @Inject constructor(
    private val placeMentionDao: ConversationPlaceMentionDao,
) {

    /**
     * Groups place mentions by server message id, preferring mentions embedded in a message
     * over the sibling list, then replaces the stored mentions of those messages.
     */
    private suspend fun replacePlaceMentionsFromList(
        localTripId: Long,
        sibling: List<PlaceMentionDto>,
        messages: List<ServerMessageDto>,
    ) {
        // Insertion order is kept, so rows follow the order in which messages were first seen.
        val byMsg = LinkedHashMap<Long, MutableList<PlaceMentionDto>>()
        for (m in sibling) {
            // Sibling entries without a positive message id or with a blank name are dropped
            // before grouping.
            if (m.message_id <= 0L || m.name.isBlank()) continue
            byMsg.getOrPut(m.message_id) { mutableListOf() }.add(m)
        }
        for (m in messages) {
            val inline = m.place_mentions
            // A null embedded list means the message carries no mention data, so its sibling
            // mentions (if any) are used.
            if (inline == null) continue
            // An empty embedded list keeps any sibling mentions for that message, while a
            // non-empty one replaces them outright.
            if (inline.isEmpty()) byMsg.putIfAbsent(m.id, mutableListOf())
            else byMsg[m.id] = inline.toMutableList()
        }
        if (byMsg.isEmpty() && messages.isEmpty()) return
        val idList = messages.map { it.id }.distinct()
        // Deletion covers only ids in messages, so a sibling-only id gets inserts without a prior
        // delete.
        if (idList.isNotEmpty()) placeMentionDao.deleteForMessages(localTripId, idList)
        val entities = buildList<ConversationPlaceMentionEntity> {
            for ((mid, raw) in byMsg) {
                for ((idx, m) in raw.withIndex()) {
                    val nm = m.name.trim()
                    if (nm.isEmpty()) continue
                    // A non-positive ord falls back to the list position; ord 0 at index 2 is
                    // stored as 2.
                    val ord = if (m.ord > 0) m.ord else idx
                    val place = m.maps_place_id?.trim()?.takeIf { it.isNotEmpty() }
                    add(
                        ConversationPlaceMentionEntity(
                            tripId = localTripId,
                            messageId = mid,
                            ord = ord,
                            name = nm,
                            mapsPlaceId = place,
                            lat = m.lat,
                            lng = m.lng,
                            showPhoto = m.show_photo,
                            photoName = m.photo_name?.trim()?.takeIf { it.isNotEmpty() },
                        ),
                    )
                }
            }
        }
        if (entities.isEmpty()) return
        placeMentionDao.insertAll(entities)
    }

    /** Replaces the stored place mentions of a single server message. */
    private suspend fun replacePlaceMentionsForMessage(
        localTripId: Long,
        serverMessageId: Long,
        list: List<PlaceMentionDto>,
    ) {
        // The delete runs before the empty check, so an empty list clears the message's mentions.
        placeMentionDao.deleteForMessage(localTripId, serverMessageId)
        if (list.isEmpty()) return
        val entities = buildList<ConversationPlaceMentionEntity> {
            for ((idx, m) in list.withIndex()) {
                val n = m.name.trim()
                if (n.isEmpty()) continue
                val ord = if (m.ord > 0) m.ord else idx
                val place = m.maps_place_id?.trim()?.takeIf { it.isNotEmpty() }
                add(
                    ConversationPlaceMentionEntity(
                        tripId = localTripId,
                        messageId = serverMessageId,
                        ord = ord,
                        name = n,
                        mapsPlaceId = place,
                        lat = m.lat,
                        lng = m.lng,
                        showPhoto = m.show_photo,
                        photoName = m.photo_name?.trim()?.takeIf { it.isNotEmpty() },
                    ),
                )
            }
        }
        if (entities.isEmpty()) return
        placeMentionDao.insertAll(entities)
    }

    companion object
}
