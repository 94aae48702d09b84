package com.lanvotia.anyaudioguide.domain.pipeline

/** Pure rules for engaging GPS. */
object GpsEngagePolicy {

    /** Reasons to hold, joined with "+", or null when none apply. */
    fun holdReason(
        turnInFlight: Boolean,
        queueNotEmpty: Boolean,
        micOpen: Boolean,
    ): String? {
        val reasons = buildList {
            if (turnInFlight) add("turn")
            if (queueNotEmpty) add("queue")
            if (micOpen) add("mic")
        }
        // The order is fixed as turn, queue, mic. For example, turn and mic give "turn+mic".
        return if (reasons.isEmpty()) null else reasons.joinToString("+")
    }
}
