package com.lanvotia.anyaudioguide.audio

/**
 * A false fileComplete forces a hold even when cachedComplete is true.
 */
object ClipWaitPolicy {
    /**
     * True while the next clip is not known to be complete.
     * [fileComplete] is the last check result and, when present, takes precedence over [cachedComplete].
     */
    fun shouldHoldForNextClip(
        cachedComplete: Boolean,
        fileComplete: Boolean?,
    ): Boolean = !(fileComplete ?: cachedComplete)
}
