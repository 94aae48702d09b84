/*
 * Maps each preferences snapshot to the name of the preferred audio input.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferredAudioInputCollector(
  private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // A missing key falls back to "auto", so downstream never receives null.
    downstream.emit(value[AppSettingsRepository.KEY_PREFERRED_AUDIO_INPUT] ?: "auto")
  }
}
