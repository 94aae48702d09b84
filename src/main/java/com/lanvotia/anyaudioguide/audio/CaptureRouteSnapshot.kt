/*
 * Holds the mic routing text and headset-output state, and formats both as one log fragment.
 */
package com.lanvotia.anyaudioguide.audio

internal data class CaptureRouteSnapshot(
    val micRouted: String,
    val headsetOut: Boolean,
) {
    fun routeLog(): String = "routed=$micRouted headsetOut=${if (headsetOut) "yes" else "no"}"
}
