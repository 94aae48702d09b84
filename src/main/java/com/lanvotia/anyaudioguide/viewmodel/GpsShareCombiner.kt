/*
 * Bundles the GPS, sharing and mic-unavailable flags into a triple in argument order, so readers
 * take them by position.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal class GpsShareCombiner : suspend (Boolean, Boolean, Boolean) -> Triple<Boolean, Boolean, Boolean> {
    override suspend fun invoke(
        gpsOn: Boolean,
        sharing: Boolean,
        micUnavailable: Boolean,
    ): Triple<Boolean, Boolean, Boolean> = Triple(gpsOn, sharing, micUnavailable)
}
