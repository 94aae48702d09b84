/*
 * Runs the repository attach inside the trip's plan-mutation-and-sync call, then overwrites the
 * view model's stops, candidate places and addresses with fresh repository reads.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.CoroutineScope

/** Attaches a saved address to a stop, syncs the plan and refreshes state. */
internal class StopAddressAttacher(
    private val vm: TourMapViewModel,
    private val stopId: Long,
    private val addressKey: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        vm.tripSync.mutatePlanAndSync(vm.tripId) {
            vm.tripRepository.attachPlaceAddress(vm.tripId, stopId, addressKey)
        }
        // These reads start only after the mutation call returns, so they include the newly
        // attached address.
        vm._stops.value = vm.tripRepository.getStopPlaces(vm.tripId)
        vm._pois.value = vm.tripRepository.getCandidatePlaces(vm.tripId)
        vm._addresses.value = vm.tripRepository.getAddresses(vm.tripId)
    }
}
