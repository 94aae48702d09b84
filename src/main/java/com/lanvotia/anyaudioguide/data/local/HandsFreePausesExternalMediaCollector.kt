/*
 * Turns each preferences snapshot into one Boolean for the downstream collector, so every upstream
 * emission produces exactly one downstream emission.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.audio.handsFreePausesExternalMediaEnabled
import kotlinx.coroutines.flow.FlowCollector

class HandsFreePausesExternalMediaCollector(
  private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // The raw stored entry is passed on unchanged, including null when the key has never been
    // written.
    downstream.emit(handsFreePausesExternalMediaEnabled(value[AppSettingsRepository.KEY_HANDS_FREE_PAUSES_EXTERNAL_MEDIA])
    )
  }
}
