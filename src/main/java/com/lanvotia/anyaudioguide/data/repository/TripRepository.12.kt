package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val guideDao: GuideDao,
) {

    suspend fun getRecentTurnsForContext(tripId: Long, limit: Int): List<ConversationTurnEntity> {
        val turns = getRecentTurns(tripId, limit)
        return turns.map { turn ->
            // Restore the full spoken text from the guide when the turn was abbreviated
            if (turn.role == "assistant" && turn.isAbbreviated && !turn.audioPath.isNullOrBlank()) {
                val guide = guideDao.getByAudioPath(turn.audioPath!!)
                if (guide != null) {
                    turn.copy(responseText = guide.responseText)
                } else {
                    turn
                }
            } else {
                turn
            }
        }
    }

    suspend fun applyGuidePlanUpdate(tripId: Long, update: PlanUpdateDto) {
        if (!update.hasChanges()) return
        // Action matching ignores case via Locale.ROOT, so it does not vary with the device
        // locale; "none" is handled like "propose", and any other action is dropped without
        // writing.
        when (update.action.lowercase(Locale.ROOT)) {
            "propose",
            "none" -> applyGuidePlanUpdateProposeSoft(tripId, update)
            "apply" -> applyGuidePlanUpdateApply(tripId, update)
            else -> Unit
        }
    }

    private suspend fun applyGuidePlanUpdateApply(tripId: Long, update: PlanUpdateDto) {
        val trip = getTrip(tripId) ?: return
        val stops = getStopPlaces(tripId)
        val candidates = getCandidatePlaces(tripId)
        val lodging = getLodgingPlaces(tripId)
        val transportLegs = getTransportLegs(tripId)
        val addresses = getAddresses(tripId)
        val mergedDraft = TourDraft.fromTrip(trip, stops, candidates, lodging, transportLegs, addresses)
            .mergeFrom(update)
        applyPlanningDraft(tripId, mergedDraft)
        // Skipped for an empty address list, so that case never reaches the address sync.
        if (mergedDraft.addresses.isNotEmpty()) {
            syncAddressesFromDraft(tripId, mergedDraft.addresses)
        }
        // With places, stops, candidates and lodging are all resynced; with only stop names, just
        // stops; otherwise none of these are touched.
        if (update.places.isNotEmpty()) {
            syncStopsFromDraft(tripId, mergedDraft.effectiveStops)
            syncCandidatesFromDraft(tripId, mergedDraft.candidatePois)
            syncLodgingFromDraft(tripId, mergedDraft)
        } else if (update.stop_names.isNotEmpty()) {
            syncStopsFromDraft(tripId, mergedDraft.effectiveStops)
        }
        if (update.transport_legs.isNotEmpty() || update.transport_plan_kind.isNotBlank() || update.transport_mode.isNotBlank()) {
            syncTransportLegsFromDraft(tripId, mergedDraft)
        }
    }

}
