package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.TripMessagesResponse
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TripMessageSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
) {
    /** Serializes page fetches. */
    private val pullMutex = Mutex()

    /**
     * Fetches one page of server messages for the trip, stores each one locally and then
     * refreshes the trip's place mentions and audio clip flags.
     */
    private suspend fun pullPage(
        localTripId: Long,
        query: String,
        deferRemoteImages: Boolean,
        onProgress: MessageSyncProgressListener?,
    ): List<UpsertedServerMessage> = pullMutex.withLock {
        // An unknown local trip, or one without a server ID, returns an empty list and sends no
        // request.
        val trip = tripRepository.getTrip(localTripId) ?: return@withLock emptyList()
        val serverTripId = trip.serverTripId ?: return@withLock emptyList()
        val url = auth.apiRoot() + "v1/trips/$serverTripId/messages?$query"
        val resp = authorizedHttp.get(url)
        // Any status other than 200 returns an empty list and leaves local data untouched.
        if (resp.status != HttpStatusCode.OK) return@withLock emptyList()
        val body = resp.body<TripMessagesResponse>()
        val list = body.messages
        val total = list.size.coerceAtLeast(1)
        val applied = ArrayList<UpsertedServerMessage>(list.size)
        list.forEachIndexed { idx, m ->
            val mid = upsertServerMessage(localTripId, m, null, deferRemoteImages = deferRemoteImages)
            applied.add(UpsertedServerMessage(mid, m))
            // Progress counts from one after each stored message: (1, 3) through (3, 3) for a
            // three-message page.
            onProgress?.onProgress(idx + 1, total)
        }
        val mentions = body.place_mentions
        // Runs only after every message on the page has been stored.
        replacePlaceMentionsFromList(localTripId, mentions, list)
        reconcileServerAudioClipFlags(localTripId, body)
        applied
    }

    companion object
}
