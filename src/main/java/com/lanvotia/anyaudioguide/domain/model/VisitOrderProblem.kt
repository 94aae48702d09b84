/*
 * Lists the two ways a visit's leaving can fall before its arrival.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class VisitOrderProblem {
    LeaveDateBeforeArrive,
    LeaveTimeBeforeArrive,
}
