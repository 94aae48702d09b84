package com.lanvotia.anyaudioguide.domain.pipeline

/** When the upcoming-turn queue strip is visible. */
object GuideQueueStripPolicy {
    /** An in-flight send at least this old counts as stuck. */
    const val STUCK_AFTER_MS = 90_000L

    /**
     * A queued turn always shows the strip. Otherwise it shows only once an in-flight send reaches
     * STUCK_AFTER_MS.
     */
    fun show(queuedCount: Int, inFlightForMs: Long?): Boolean {
        if (queuedCount > 0) return true
        // A null age means nothing is in flight, so an empty queue hides the strip.
        val age = inFlightForMs ?: return false
        return age >= STUCK_AFTER_MS
    }

    fun inFlightStuck(inFlightForMs: Long?): Boolean =
        inFlightForMs != null && inFlightForMs >= STUCK_AFTER_MS
}
