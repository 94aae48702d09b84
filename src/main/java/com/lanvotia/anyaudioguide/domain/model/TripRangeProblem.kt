/*
 * Lists the two ways a trip's end can fall before its start.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class TripRangeProblem {
    EndDateBeforeStart,
    EndTimeBeforeStart,
}
