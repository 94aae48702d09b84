package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.model.Pace
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class TripRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val placeDao: PlaceDao,
    private val conversationTurnDao: ConversationTurnDao,
) {
    /** Updates the trip's planning profile from the planner draft and seeds stops when none exist. */
    suspend fun applyPlanningDraft(tripId: Long, draft: TourDraft) {
        val now = System.currentTimeMillis()
        // A blank draft title keeps the stored title, and "My tour" is used only when the trip has
        // no row. Each fallback here reads the trip again.
        val title = draft.title?.takeIf { it.isNotBlank() } ?: getTrip(tripId)?.title ?: "My tour"
        // A blank draft description keeps the stored one, or becomes an empty string when the trip
        // is missing.
        val description = draft.shortDescription.trim().ifBlank { getTrip(tripId)?.shortDescription.orEmpty() }
        val interests = draft.interests?.takeIf { it.isNotBlank() }
            ?: getTrip(tripId)?.interests
            ?: context.getString(R.string.interests_default_sightseeing)
        // Unknown or missing pace values resolve through parseOrDefault, so only a valid enum name
        // is stored.
        val pace = Pace.parseOrDefault(
            draft.pace?.takeIf { it.isNotBlank() } ?: getTrip(tripId)?.pace
        ).name
        // The fields below take the draft values with no fallback, so a blank draft value clears
        // the stored one. Blank dates are stored as null.
        tripDao.updatePlanningProfile(
            id = tripId,
            title = title,
            shortDescription = description,
            interests = interests,
            pace = pace,
            draftStartDate = draft.startDate?.takeIf { it.isNotBlank() },
            draftEndDate = draft.endDate?.takeIf { it.isNotBlank() },
            rollingSummary = draft.rollingSummary.trim(),
            tourScope = draft.tourScope,
            notes = draft.notes.trim(),
            startTime = draft.startTime.trim(),
            endTime = draft.endTime.trim(),
            datesNotes = draft.datesNotes.trim(),
            transportNotes = draft.transportNotes.trim(),
            transportPlanKind = TransportPlanKind.parseOrDefault(draft.transportPlanKind).name,
            transportMode = TransportMode.parseOrDefault(draft.transportMode).name,
            maxHoursOnRoad = draft.maxHoursOnRoad.trim(),
            paceNote = draft.paceNote.trim(),
            updatedAt = now,
        )
        // Stops are seeded only once. A draft with no stops, or a trip that already has STOP
        // places, leaves the places untouched.
        val draftStops = draft.effectiveStops
        if (draftStops.isEmpty()) return
        val existing = getStopPlaces(tripId)
        if (existing.isNotEmpty()) return
        // List order is kept through the index, and only the first stop is passed "CURRENT".
        placeDao.insertAll(
            draftStops.mapIndexed { index, stop ->
                stop.toPlace(
                    tripId,
                    index,
                    null,
                    if (index == 0) "CURRENT" else "PLANNED",
                )
            },
        )
    }

    suspend fun updateTurnAbbreviatedAudio(turnId: Long, abbrevText: String?, audioPath: String?) {
        // The abbreviated audio is flagged as available even when both text and path are null.
        conversationTurnDao.updateTurnAbbreviatedAudio(turnId, abbrevAvailable = true, abbrevText, audioPath)
    }

    suspend fun getTurn(turnId: Long): ConversationTurnEntity? = conversationTurnDao.getById(turnId)

    suspend fun findTurnByServerMessageId(tripId: Long, serverMessageId: Long): ConversationTurnEntity? =
        conversationTurnDao.findByServerMessageId(tripId, serverMessageId)

    suspend fun updateTurnAudioPath(turnId: Long, audioPath: String?) {
        conversationTurnDao.updateTurnAudioPath(turnId, audioPath)
    }

    suspend fun updateTurnHasServerAudioClips(turnId: Long, hasServerAudioClips: Boolean) {
        conversationTurnDao.updateHasServerAudioClips(turnId, hasServerAudioClips)
    }

    suspend fun getTrip(tripId: Long): TripEntity? = tripDao.getById(tripId)

    suspend fun setTripShared(tripId: Long, isShared: Boolean) {
        tripDao.updateIsShared(tripId, isShared)
    }

    suspend fun setTourStartIntroPlayed(tripId: Long, played: Boolean = true) {
        tripDao.updateTourStartIntroPlayed(tripId, played)
    }

    suspend fun getStopPlaces(tripId: Long): List<PlaceEntity> =
        placeDao.getByType(tripId, "STOP")

    suspend fun getCurrentStopName(tripId: Long): String? {
        val name = placeDao.getCurrentStopName(tripId, "STOP")
        // A name made only of whitespace is returned as null.
        return name?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun observeStopPlaces(tripId: Long): Flow<List<PlaceEntity>> =
        placeDao.observeByType(tripId, "STOP")

    suspend fun getCandidatePlaces(tripId: Long): List<PlaceEntity> =
        placeDao.getByType(tripId, "POINT_OF_INTEREST")

    suspend fun getLodgingPlaces(tripId: Long): List<PlaceEntity> =
        placeDao.getByType(tripId, "LODGING")

    suspend fun getPlaces(tripId: Long): List<PlaceEntity> = placeDao.getByTripId(tripId)

}
