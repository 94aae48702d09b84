package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.domain.model.LocalCopyRemoval
import com.lanvotia.anyaudioguide.domain.model.ServerTripCheck
import com.lanvotia.anyaudioguide.domain.model.ServerTripPresencePolicy
import com.lanvotia.anyaudioguide.domain.model.ServerTripPresenceResult
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TripSync @Inject constructor(
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
    private val syncMutex: Mutex,
) {
    /**
     * Checks with one authenticated `GET v1/trips/:id` whether a linked trip still exists
     * on the server. When [ServerTripPresencePolicy] reports it [ServerTripCheck.Gone], the
     * local copies linked to it are planned for removal and removed under the sync lock.
     * Request failures are logged and leave the status unknown instead of crashing.
     */
    suspend fun confirmServerTripPresence(serverTripId: Long): ServerTripPresenceResult {
        val status = try {
            // Only the HTTP status code is used; the response body is ignored.
            authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverTripId").status.value
        } catch (ce: CancellationException) {
            // Cancellation must propagate. Otherwise the generic catch below would turn a
            // cancelled coroutine into an unknown-status result and keep running.
            throw ce
        } catch (e: Exception) {
            // Request failure: the status is unknown, not a server verdict.
            log.warn(AppLogger.Area.NETWORK, "trip_presence_check_fail", e.message ?: "error")
            null
        }
        // A null status from a failed request is passed to the policy as-is, and the policy
        // decides which check it maps to.
        val check = ServerTripPresencePolicy.fromStatus(status)
        // The empty default makes the log line and the result report removed=0 kept=0 whenever the
        // check is not Gone.
        var plan = LocalCopyRemoval(remove = emptyList(), keep = emptyList())
        if (check == ServerTripCheck.Gone) {
            // The removal plan is computed from the state read inside the lock and applied
            // under the same lock.
            syncMutex.withLock {
                val decisions = linkedLocalCopies(serverTripId)
                plan = ServerTripPresencePolicy.planRemoval(check, decisions)
                applyRemoval(serverTripId, plan, event = "trip_gone_on_server")
            }
        }
        log.network(
            "trip_presence_check",
            "serverId=$serverTripId status=${status ?: "none"} result=$check " +
                "removed=${plan.remove.size} kept=${plan.keep.size}",
        )
        return ServerTripPresencePolicy.result(check, plan)
    }
}
