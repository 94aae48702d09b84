package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpotifyLinkedCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Spotify counts as linked unless a forced re-auth is stored (the "true" text), the
        // inverse of spotifyForceReauth.
        downstream.emit(value[AppSettingsRepository.KEY_SPOTIFY_FORCE_REAUTH] != "true")
    }
}
