package com.lanvotia.anyaudioguide.audio

/**
 * True when either stop alerts or POI alerts are enabled.
 */
internal fun approachAlertsEnabled(stop: Boolean, poi: Boolean): Boolean = stop || poi
