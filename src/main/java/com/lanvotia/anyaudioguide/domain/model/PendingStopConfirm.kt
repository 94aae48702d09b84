package com.lanvotia.anyaudioguide.domain.model

/** Trip id plus names of the stops that would be removed. */
data class PendingStopConfirm(val tripId: Long, val removedNames: List<String>)
