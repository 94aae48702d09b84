package com.lanvotia.anyaudioguide.domain.pipeline

/**
 * visible equals GuideQueueStripPolicy.show when inFlightStuck comes from
 * GuideQueueStripPolicy.inFlightStuck.
 */
data class GuideQueueStripUi(
    val queuedCount: Int = 0,
    val inFlightStuck: Boolean = false,
) {
    /** Visible when turns are queued or a send looks stuck in-flight. */
    val visible: Boolean
        get() = queuedCount > 0 || inFlightStuck
}
