/*
 * Turns each Preferences snapshot into the show-delete-audio flag. Only the stored string "true"
 * emits true, and an absent key emits false.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowDeleteAudioCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsRepository.KEY_SHOW_DELETE_AUDIO] == "true")
    }
}
