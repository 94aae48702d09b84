/*
 * Collector adapter that reports whether an offline guide request is pending: each non-null
 * request becomes true, and each null becomes false.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest

import kotlinx.coroutines.flow.FlowCollector

class MapToHasPendingRequestCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<PendingOfflineGuideRequest?> {

    override suspend fun emit(it: PendingOfflineGuideRequest?) {
        collector.emit(it != null)
    }
}
