/*
 * Reduces each preferences snapshot to the Spotify force-reauthentication flag.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpotifyForceReauthCollector(
  private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // The flag is stored as text; only the exact string "true" gives true, while a missing key or
    // "TRUE" gives false.
    downstream.emit(value[AppSettingsRepository.KEY_SPOTIFY_FORCE_REAUTH] == "true")
  }
}
