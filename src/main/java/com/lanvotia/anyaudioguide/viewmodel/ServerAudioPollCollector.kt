/*
 * Keeps one polling coroutine per message id in the view model's shared serverAudioPollJobs map in
 * step with each emitted map of pending server audio. Jobs for ids that are no longer pending are
 * cancelled and dropped, and ids without an active job get a new poll launched in viewModelScope.
 */
package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ServerAudioPollCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Map<Long, GuideRepository.PendingServerAudio>> {
    override suspend fun emit(value: Map<Long, GuideRepository.PendingServerAudio>) {
        val pendingMap = value
        val wanted = pendingMap.keys
        for (messageId in viewModel.serverAudioPollJobs.keys.filter { it !in wanted }.toList()) {
            viewModel.serverAudioPollJobs.remove(messageId)?.cancel()
        }
        for ((messageId, pending) in pendingMap) {
            if (viewModel.serverAudioPollJobs[messageId]?.isActive != true) {
                viewModel.serverAudioPollJobs[messageId] =
                    viewModel.viewModelScope.launch {
                        try {
                            viewModel.pollServerChapterAudio(pending)
                        } finally {
                            // Removes the entry only if it is still this job, so a finishing old
                            // job can't drop its newer replacement.
                            if (viewModel.serverAudioPollJobs[messageId] === coroutineContext[Job]) {
                                viewModel.serverAudioPollJobs.remove(messageId)
                            }
                        }
                    }
            }
        }
    }
}
