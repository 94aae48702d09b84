/*
 * Exposes the force-reauthentication flag as a Flow<Boolean>; each collection subscribes to
 * upstream and converts every snapshot through SpotifyForceReauthCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpotifyForceReauthFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(SpotifyForceReauthCollector(collector))
  }
}
