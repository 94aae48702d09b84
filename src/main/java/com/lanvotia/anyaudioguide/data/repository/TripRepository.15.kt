package com.lanvotia.anyaudioguide.data.repository

import androidx.room.withTransaction
import com.lanvotia.anyaudioguide.data.local.AppDatabase
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.domain.model.DeleteTripAddressResult
import com.lanvotia.anyaudioguide.domain.model.firstPlaceNameUsingAddress
import com.lanvotia.anyaudioguide.domain.model.tripAddressKeys
import kotlinx.coroutines.flow.Flow
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val database: AppDatabase,
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao,
    private val conversationTurnDao: ConversationTurnDao,
    private val conversationPlaceMentionDao: ConversationPlaceMentionDao,
    private val guideDao: GuideDao,
) {

    /**
     * Lodging/stop assignments are matched by name: every other stop or lodging place of the trip
     * with the same (trimmed, case-insensitive) name gets the address too.
     */
    private suspend fun applyAddressToSameStayPlaces(
        tripId: Long,
        originPlaceId: Long,
        placeName: String,
        addressId: Long,
    ) {
        val key = placeName.trim().lowercase()
        // A blank name would match every unnamed place, so nothing is propagated.
        if (key.isEmpty()) return
        val places = placeDao.getByTripId(tripId)
        // Only STOP and LODGING places are matched, and the origin place is skipped because it
        // already has the address.
        val matches = places.filter { place ->
            place.id != originPlaceId &&
                place.name.trim().equals(placeName.trim(), ignoreCase = true) &&
                (place.type == "STOP" || place.type == "LODGING")
        }
        for (place in matches) {
            placeDao.update(place.copy(addressId = addressId))
        }
    }

    suspend fun deleteUnusedAddress(tripId: Long, addressKey: Long): DeleteTripAddressResult =
        database.withTransaction {
            // The key may be either the server id or the local row id, so both are compared.
            val address = tripAddressDao.getByTripId(tripId).firstOrNull { candidate ->
                (candidate.serverAddressId != null && candidate.serverAddressId == addressKey) ||
                    candidate.id == addressKey
            } ?: return@withTransaction DeleteTripAddressResult.Missing

            // Places may point at the address by either key, so both are checked for blockers.
            val deleteKeys = tripAddressKeys(address.serverAddressId, address.id)
            val blocker = firstPlaceNameUsingAddress(
                places = placeDao.getByTripId(tripId).map { it.addressId to it.name },
                addressKeys = deleteKeys,
            )
            if (blocker != null) {
                return@withTransaction DeleteTripAddressResult.InUse(blocker)
            }

            tripAddressDao.deleteById(address.id)
            DeleteTripAddressResult.Deleted
        }

    fun observeConversation(tripId: Long): Flow<List<ConversationTurnEntity>> =
        conversationTurnDao.observeByTripId(tripId)

    /** Live place mentions of the trip (observed reactively like [observeConversation]). */
    fun observePlaceMentions(tripId: Long): Flow<List<ConversationPlaceMentionEntity>> =
        conversationPlaceMentionDao.observeByTripId(tripId)

    suspend fun listPlaceMentions(tripId: Long): List<ConversationPlaceMentionEntity> =
        conversationPlaceMentionDao.listByTripId(tripId)

    suspend fun getTripImagePaths(tripId: Long): List<String> {
        // The reversal flips the order in which the DAO returns the recent turns. Only those 500
        // turns are scanned for images.
        val turns = conversationTurnDao.getRecentByTripId(tripId, limit = 500).asReversed()
        // distinct() keeps each path where it first appears in that flipped order. Paths whose
        // files no longer exist are dropped.
        return turns.mapNotNull { it.imagePath?.takeIf(String::isNotBlank) }
            .distinct()
            .filter { File(it).exists() }
    }

    fun observeGuides(tripId: Long): Flow<List<GuideEntity>> =
        guideDao.observeByTripId(tripId)

    suspend fun appendUserTurn(
        tripId: Long,
        text: String,
        stopId: Long? = null,
        audioPath: String? = null,
        imagePath: String? = null,
    ): Long {
        val turn = ConversationTurnEntity(
            tripId = tripId,
            stopId = stopId,
            role = "user",
            text = text,
            audioPath = audioPath,
            imagePath = imagePath,
            createdAt = System.currentTimeMillis(),
        )
        // This is the id returned by insert, and the caller receives it.
        val id = conversationTurnDao.insert(turn)
        touchTripActivity(tripId)
        return id
    }

}
