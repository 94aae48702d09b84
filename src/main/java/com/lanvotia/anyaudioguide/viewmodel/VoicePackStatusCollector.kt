/*
 * Turns each language-code, active-download and voices triple into a per-voice status map on the
 * view model, reading local pack status for every voice and marking only the downloading one.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.TtsVoiceOption
import com.lanvotia.anyaudioguide.data.remote.VoicePackDownloadProgress
import com.lanvotia.anyaudioguide.data.remote.VoicePackStatus

import kotlinx.coroutines.flow.FlowCollector

/** Publishes the local pack status of each voice, overlaying the active download's progress. */
internal class VoicePackStatusCollector(private val vm: SettingsViewModel) :
    FlowCollector<Triple<String, VoicePackDownloadProgress?, List<TtsVoiceOption>>> {
    override suspend fun emit(value: Triple<String, VoicePackDownloadProgress?, List<TtsVoiceOption>>) {
        val (code, activeProgress, voices) = value

        // Keyed by voice id, so a duplicate id keeps the last voice's status; an empty voice list
        // publishes an empty map.
        val base: Map<String, VoicePackStatus> =
            voices.associate { v -> v.id to vm.cannedIntroSync.localPackStatus(v.id, code) }

        vm._voicePackStatuses.value = if (activeProgress != null) {
            // The voice id must match exactly, but the language only case-insensitively: progress
            // for "EN" still marks a voice while the code is "en".
            base.mapValues { (id, st) ->
                if (id == activeProgress.voiceId &&
                    activeProgress.languageCode.equals(code, ignoreCase = true)
                ) {
                    // Keeps the other local fields and takes the counts from the progress.
                    st.copy(
                        downloading = true,
                        downloadCompleted = activeProgress.completed,
                        downloadTotal = activeProgress.total,
                    )
                } else st
            }
        } else base
    }
}
