/*
 * Tracks which owners want the hands-free foreground service and turns acquire, release and
 * promotion events into instructions for the caller, changing only its own flags. The usual path
 * is: onAcquire returns ShouldStart, the caller issues the start and calls markStartIssued, then
 * reports onPromoteSucceeded or onPromoteFailed. If the last owner releases while the start is
 * still pending, the stop is recorded in stopAfterPromote. Either onPromoteSucceeded or
 * onFallbackStopDue then carries out that stop. Owners matched by isInterviewOwner give way to any
 * other owner.
 */
package com.lanvotia.anyaudioguide.notifications

/**
 * Pure state machine for the hands-free “warm mic” foreground service.
 *
 * Tracks consumer *interests* (owners), not individual visibility counters.
 * Stop is deferred while the foreground start is still pending.
 */
class HandsFreeKeepAliveMachine {
    /**
     * Being a set, a repeated acquire by one owner counts once, and a single release removes it.
     */
    private val owners = mutableSetOf<String>()
    var fgsPromoted: Boolean = false
        private set
    var pendingStartForeground: Boolean = false
        private set
    var stopAfterPromote: Boolean = false
        private set

    val ownerCount: Int
        get() = owners.size

    /**
     * A pending start with owners is not yet active.
     */
    val isActive: Boolean
        get() = owners.isNotEmpty() && fgsPromoted

    fun hasOwner(owner: String): Boolean = owner in owners

    /** Registers [owner] and tells the caller how the service start should proceed. */
    fun onAcquire(owner: String): AcquireResult {
        // For example, with owners {"player"}, acquiring the interview owner returns Ignored and
        // changes nothing.
        if (isInterviewOwner(owner) && owners.any { !isInterviewOwner(it) }) {
            return AcquireResult.Ignored
        }
        // Any accepted acquire cancels a stop deferred by an earlier release.
        stopAfterPromote = false
        // A standard owner takes over from any interview owners.
        if (!isInterviewOwner(owner)) {
            owners.removeAll { isInterviewOwner(it) }
        }
        if (fgsPromoted) {
            // Measured after interview owners are removed, so a standard owner replacing them
            // still reports true.
            val wasEmpty = owners.isEmpty()
            owners.add(owner)
            return AcquireResult.AlreadyPromoted(wasEmpty = wasEmpty)
        }
        // The start already issued will serve this owner too, so no second start is requested.
        if (pendingStartForeground) {
            owners.add(owner)
            return AcquireResult.JoinPending
        }
        val wasEmpty = owners.isEmpty()
        owners.add(owner)
        return AcquireResult.ShouldStart(wasEmpty = wasEmpty)
    }

    fun markStartIssued() {
        pendingStartForeground = true
    }

    fun markStartFailed(owner: String) {
        // Only the failing owner is removed, and other owners stay registered.
        owners.remove(owner)
        fgsPromoted = false
        pendingStartForeground = false
        stopAfterPromote = false
    }

    fun onPromoteSucceeded(): PromoteResult {
        fgsPromoted = true
        pendingStartForeground = false
        // If every owner released before promotion finished, the service is stopped at once.
        val immediateStop = stopAfterPromote || owners.isEmpty()
        stopAfterPromote = false
        return if (immediateStop) {
            markStopped()
            PromoteResult.StopNow
        } else {
            PromoteResult.KeepRunning
        }
    }

    /** Promotion to foreground failed; drops all owners. */
    fun onPromoteFailed() {
        fgsPromoted = false
        pendingStartForeground = false
        stopAfterPromote = false
        owners.clear()
    }

    fun onRelease(owner: String): ReleaseResult {
        // A release for an unknown owner, or a repeated release, yields None.
        if (!owners.remove(owner)) {
            return ReleaseResult.None
        }
        if (owners.isNotEmpty()) {
            return ReleaseResult.None
        }
        return when {
            fgsPromoted -> {
                markStopped()
                ReleaseResult.StopPromoted
            }
            pendingStartForeground -> {
                // The caller must not stop yet and instead waits for onPromoteSucceeded or
                // onFallbackStopDue.
                stopAfterPromote = true
                ReleaseResult.DeferUntilPromote
            }
            else -> ReleaseResult.StopIdle
        }
    }

    /** Fallback stop — only if promotion never completed while a stop was deferred. */
    fun onFallbackStopDue(): Boolean {
        // Returns true, telling the caller to stop, only when a stop was deferred during a pending
        // start.
        if (!pendingStartForeground || !stopAfterPromote) {
            return false
        }
        pendingStartForeground = false
        stopAfterPromote = false
        fgsPromoted = false
        return true
    }

    private fun markStopped() {
        fgsPromoted = false
        pendingStartForeground = false
        stopAfterPromote = false
    }

    sealed class AcquireResult {
        data object Ignored : AcquireResult()

        data class ShouldStart(val wasEmpty: Boolean) : AcquireResult()

        data class AlreadyPromoted(val wasEmpty: Boolean) : AcquireResult()

        data object JoinPending : AcquireResult()
    }

    sealed class PromoteResult {
        data object StopNow : PromoteResult()
        data object KeepRunning : PromoteResult()
    }

    sealed class ReleaseResult {
        data object StopPromoted : ReleaseResult()
        data object StopIdle : ReleaseResult()
        data object DeferUntilPromote : ReleaseResult()
        data object None : ReleaseResult()
    }

    companion object {
        fun isInterviewOwner(owner: String): Boolean =
            owner == "create_tour"
    }
}
