/*
 * Runs AddressDeletionCheck inside a synced plan mutation, passes any name it reports to onInUse,
 * then reloads addresses and stops from the repository.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlin.jvm.internal.Ref

internal suspend fun TourMapViewModel.deleteTripAddressAndRefresh(
    addressKey: Long,
    onInUse: (String) -> Unit,
) {
    // A mutable holder lets a name come back out of the mutation lambda; it is still null
    // afterwards unless the check set it.
    val inUseName = Ref.ObjectRef<String?>()
    tripSync.mutatePlanAndSync(tripId) { AddressDeletionCheck(this, addressKey, inUseName)() }
    inUseName.element?.let(onInUse)
    _addresses.value = tripRepository.getAddresses(tripId)
    _stops.value = tripRepository.getStopPlaces(tripId)
}
