package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.reflect.TypeInfo
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val conversationTurnDao: ConversationTurnDao,
    private val json: Json,
    private val log: AppLogger,
) {
    private companion object

    // Request body for clearing the active trip on the server.
    private fun clearActiveTripIfServerBody(put: HttpRequestBuilder) {
        val jsonText = json.encodeToString(SetActiveTripBody.serializer(), SetActiveTripBody(serverTripId = null))
        val body = TextContent(text = jsonText, contentType = ContentType.Application.Json)
        if (body is OutgoingContent) {
            put.body = body
            put.bodyType = null
        } else {
            put.body = body
            val type: KType? = try {
                typeOf<TextContent>()
            } catch (e: Throwable) {
                null
            }
            put.bodyType = TypeInfo(TextContent::class, type)
        }
    }

    // For each server trip linked by more than one local trip, keeps the best-ranked
    // local trip and moves the active trip off the others before deleting them.
    private suspend fun dedupeLocalServerLinksLocked() {
        val linked = tripDao.getAllLinkedToServer()
        val byServer = linked.groupBy { it.serverTripId }
        for ((serverId, locals) in byServer) {
            // A single link has nothing to dedupe.
            if (locals.size <= 1) continue
            // Score is the number of recent conversation turns, capped at 500 by the query limit,
            // so trips with 500 or more tie and fall through to the later keys.
            val scored = locals.map { local ->
                local to conversationTurnDao.getRecentByTripId(local.id, limit = 500).size
            }
            // Rank by most turns, then latest updatedAt, then highest id. Example: A and B both
            // have 3 turns and B was updated later, so B is kept.
            val ranked = scored.sortedWith(
                compareByDescending<Pair<TripEntity, Int>> { it.second }
                    .thenByDescending { it.first.updatedAt }
                    .thenByDescending { it.first.id },
            )
            // first() cannot throw, since each remaining group holds at least two trips.
            val keep = ranked.first().first
            for ((dead, _) in ranked.drop(1)) {
                // Retarget first so the active trip never points at a deleted trip.
                tripRepository.retargetActiveTrip(oldTripId = dead.id, newTripId = keep.id)
                tripRepository.deleteTrip(dead.id)
                log.db(
                    event = "trip_dedupe_deleted",
                    details = "kept=${keep.id} deleted=${dead.id} serverId=$serverId",
                )
            }
        }
    }

}
