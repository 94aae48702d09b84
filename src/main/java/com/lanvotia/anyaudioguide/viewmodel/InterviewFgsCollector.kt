/*
 * Turns each interview snapshot into hands-free media and keep-alive calls on the view model. A
 * snapshot counts as active only when hands-free is on, the phase is Interview and the guide has
 * not taken over. An active emission enables hands-free media and, with microphone permission,
 * acquires the keep-alive. Any other emission disables hands-free media and releases the
 * keep-alive under the same owner key.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R

import kotlinx.coroutines.flow.FlowCollector

internal class InterviewFgsCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<CreateTourViewModel.InterviewFgsSnapshot> {
    override suspend fun emit(snapshot: CreateTourViewModel.InterviewFgsSnapshot) {
        // Example: handsFree true, phase Interview and yieldedToGuide true give inactive, so the
        // else branch runs and releases the keep-alive.
        val active = snapshot.handsFree &&
            snapshot.phase == CreateTourPhase.Interview &&
            !snapshot.yieldedToGuide
        with(viewModel) {
            if (active) {
                handsFreeMediaCoordinator.onHandsFreeEnabled("hands_free_interview")
                // The foreground keep-alive is only acquired with microphone permission.
                if (hasMicPermission()) {
                    // Acquire repeats on each active emission, so recording follows
                    // recording; the planning trip id wins over the editing one.
                    handsFreeKeepAlive.acquire(
                        owner = "create_tour",
                        status = context.getString(R.string.notify_hands_free_interview),
                        tripId = planningTripId ?: editingTripId,
                        guideControls = false,
                        microphone = true,
                        recording = snapshot.recording,
                    )
                }
            } else {
                handsFreeMediaCoordinator.onHandsFreeDisabled("hands_free_interview")
                // Release uses the owner key create_tour, the same key the acquire call above
                // uses.
                handsFreeKeepAlive.release("create_tour")
            }
        }
    }
}
