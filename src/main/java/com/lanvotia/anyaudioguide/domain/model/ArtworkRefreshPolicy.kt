package com.lanvotia.anyaudioguide.domain.model

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Pure decision logic for artwork refresh: when a review is due, whether failures have
 * paused attempts, and whether a thrown error counts as a failure.
 */
object ArtworkRefreshPolicy {

    const val COOLDOWN_MS = 24 * 60 * 60 * 1000L

    const val FIRST_BACKOFF_MS = 15 * 60 * 1000L

    /** Review is due for artwork that exists, is not paused by failures, and is past the cooldown. */
    fun reviewDue(
        hasArtwork: Boolean,
        checkedAt: Long,
        failCount: Int,
        failedAt: Long,
        now: Long,
    ): Boolean = hasArtwork && !inBackoff(failCount, failedAt, now) && elapsed(checkedAt, now, COOLDOWN_MS)

    /** Runs when not paused by failures and either no artwork exists yet or the cooldown has passed. */
    fun ensureDue(
        hasArtwork: Boolean,
        checkedAt: Long,
        failCount: Int,
        failedAt: Long,
        now: Long,
    ): Boolean = !inBackoff(failCount, failedAt, now) && (!hasArtwork || elapsed(checkedAt, now, COOLDOWN_MS))

    /** Exponential in the attempt count, capped at [COOLDOWN_MS]. */
    fun backoffMs(failCount: Int): Long {
        // Zero or negative counts never pause attempts.
        if (failCount <= 0) return 0L
        // Counts 1..8 give 15, 30, 60, 120, 240, 480, 960, then 1920 min. Capping steps at 7 keeps
        // the shift small, and the 24 h cap bounds the result.
        val steps = (failCount - 1).coerceAtMost(7)
        return (FIRST_BACKOFF_MS shl steps).coerceAtMost(COOLDOWN_MS)
    }

    /** True once [now] has run [wait] past [at]; an unseen, clock-skewed or future [at] may run. */
    private fun elapsed(at: Long, now: Long, wait: Long): Boolean =
        at <= 0L || at > now || now - at >= wait

    /**
     * elapsed lets a zero or future failedAt through, so a skewed clock cannot hold the pause
     * indefinitely.
     */
    fun inBackoff(failCount: Int, failedAt: Long, now: Long): Boolean =
        failCount > 0 && !elapsed(failedAt, now, backoffMs(failCount))

    /** Timeouts and non-IO errors count as failures; other IO errors do not. */
    fun countsAsFailure(error: Throwable): Boolean =
        error is HttpRequestTimeoutException ||
        error is SocketTimeoutException ||
        error !is IOException
}
