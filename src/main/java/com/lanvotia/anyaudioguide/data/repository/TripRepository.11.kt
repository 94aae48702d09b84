package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.domain.model.Pace
import com.lanvotia.anyaudioguide.domain.model.forPlace
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao,
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao,
    private val transportLegDao: TransportLegDao,
    private val conversationTurnDao: ConversationTurnDao,
) {
    suspend fun getPlacesAsDto(tripId: Long): List<PlaceDto> {
        val addrs = getAddresses(tripId)
        // Addresses are loaded once and matched against each place, instead of being queried once
        // per place.
        return getPlaces(tripId).map { it.toDto(forPlace(addrs, it)) }
    }

    suspend fun getAddresses(tripId: Long): List<TripAddressEntity> =
        tripAddressDao.getByTripId(tripId)

    fun observeAddresses(tripId: Long): Flow<List<TripAddressEntity>> =
        tripAddressDao.observeByTripId(tripId)

    suspend fun deletePlace(placeId: Long) {
        placeDao.deleteById(placeId)
    }

    suspend fun getTransportLegs(tripId: Long): List<TransportLegEntity> =
        transportLegDao.getByTripId(tripId)

    suspend fun applyRemoteLogisticsColumns(
        tripId: Long,
        startDate: String?,
        endDate: String?,
        datesNotes: String?,
        transportNotes: String?,
        transportPlanKind: String?,
        transportMode: String?,
        maxHoursOnRoad: String?,
        paceNote: String?,
        startTime: String?,
        endTime: String?,
        tourScope: String?,
        shortDescription: String? = null,
        rollingSummary: String? = null,
        interests: String? = null,
        pace: String? = null,
        notes: String? = null,
    ) {
        // If no trip has this id, the call returns without writing anything.
        val t = getTrip(tripId) ?: return
        // The incoming date is used only if it normalizes to non-null. Otherwise the stored date
        // is used, normalized if possible and raw if not, so a bad incoming date never overwrites
        // a good one.
        val pvStart = TourDateFormats.normalizeIsoLocalDate(startDate)
            ?: TourDateFormats.normalizeIsoLocalDate(t.startDate) ?: t.startDate
        val pvEnd = TourDateFormats.normalizeIsoLocalDate(endDate)
            ?: TourDateFormats.normalizeIsoLocalDate(t.endDate) ?: t.endDate
        val shortDescV = shortDescription?.takeIf { it.isNotBlank() } ?: t.shortDescription
        val interestsV = interests?.takeIf { it.isNotBlank() } ?: t.interests
        val paceV = pace?.takeIf { it.isNotBlank() } ?: t.pace
        // The pace is always stored as an enum name, falling back to the parse default when the
        // text does not parse. Plan kind and mode below follow the same rule.
        val paceParsed = Pace.parseOrDefault(paceV).name
        val rollingV = rollingSummary?.takeIf { it.isNotBlank() } ?: t.rollingSummary
        val tsV = tourScope?.takeIf { it.isNotBlank() } ?: t.tourScope
        // Only null keeps the stored notes here, so a blank string clears them. Every other text
        // field treats blank the same as null and keeps the stored value, which means those fields
        // cannot be cleared through this method.
        val notesMerged = notes ?: t.notes
        val stU = startTime?.takeIf { it.isNotBlank() } ?: t.startTime
        val enU = endTime?.takeIf { it.isNotBlank() } ?: t.endTime
        val dnU = datesNotes?.takeIf { it.isNotBlank() } ?: t.datesNotes
        val tnU = transportNotes?.takeIf { it.isNotBlank() } ?: t.transportNotes
        val tpkU = transportPlanKind?.takeIf { it.isNotBlank() } ?: t.transportPlanKind
        val tpkParsed = TransportPlanKind.parseOrDefault(tpkU).name
        val tmU = transportMode?.takeIf { it.isNotBlank() } ?: t.transportMode
        val tmParsed = TransportMode.parseOrDefault(tmU).name
        val mhU = maxHoursOnRoad?.takeIf { it.isNotBlank() } ?: t.maxHoursOnRoad
        val paceNoteU = paceNote?.takeIf { it.isNotBlank() } ?: t.paceNote
        tripDao.updatePlanningProfile(
            tripId = tripId,
            title = t.title,
            shortDescription = shortDescV,
            interests = interestsV,
            pace = paceParsed,
            startDate = pvStart,
            endDate = pvEnd,
            rollingSummary = rollingV,
            tourScope = tsV,
            notes = notesMerged,
            startTime = stU,
            endTime = enU,
            datesNotes = dnU,
            transportNotes = tnU,
            transportPlanKind = tpkParsed,
            transportMode = tmParsed,
            maxHoursOnRoad = mhU,
            paceNote = paceNoteU,
            updatedAt = System.currentTimeMillis(),
        )
    }

    suspend fun updateRollingSummary(tripId: Long, summary: String) {
        tripDao.updateRollingSummary(tripId, summary, System.currentTimeMillis())
    }

    suspend fun updateGraphicMeta(
        tripId: Long,
        graphicId: Long?,
        graphicName: String?,
        graphicDescription: String?,
        graphicPublicId: String? = null,
    ) {
        // The DAO takes the public id before the name and description, which differs from this
        // method's parameter order. Keep the positional arguments in this order.
        tripDao.updateGraphicMeta(tripId, graphicId, graphicPublicId, graphicName, graphicDescription)
    }

    suspend fun countTurns(tripId: Long): Int = conversationTurnDao.countByTripId(tripId)

    /** Últimos [limit] turnos, en orden inverso al devuelto por el DAO. */
    suspend fun getRecentTurns(tripId: Long, limit: Int): List<ConversationTurnEntity> =
        conversationTurnDao.getRecentByTripId(tripId, limit).reversed()
}
