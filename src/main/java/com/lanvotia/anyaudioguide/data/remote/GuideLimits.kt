/*
 * Holds one shared compile-time constant, RECENT_TURN_LIMIT, fixed at 20.
 */
package com.lanvotia.anyaudioguide.data.remote

object GuideLimits {
    const val RECENT_TURN_LIMIT: Int = 20
}
