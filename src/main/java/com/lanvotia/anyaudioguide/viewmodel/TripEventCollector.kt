package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Reacts to realtime events for the current trip by reloading the plan or the route. */
internal class TripEventCollector(
    private val vm: TourMapViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<RealtimeEvent> {

    override suspend fun emit(value: RealtimeEvent) {
        // A trip that is missing or has no server id can't be matched, so every event is ignored.
        val savedId = vm.tripRepository.getTrip(vm.tripId)?.serverTripId ?: return
        // Events for other trips are dropped.
        if (value.trip_id != savedId) return
        when (value.type) {
            "trip_updated" -> {
                // A failed pull still falls through to reloading the local plan
                scope.runCatching { vm.tripSync.pullPlanFromServer(vm.tripId) }
                // Lists are reread from the local store after the pull attempt, whether or not it
                // succeeded.
                vm._pois.value = vm.tripRepository.getCandidatePlaces(vm.tripId)
                vm._stops.value = vm.tripRepository.getStopPlaces(vm.tripId)
                vm.loadRoute()
            }
            "route_updated" -> vm.loadRoute(true)
        }
    }
}
