package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector adapter that forwards the typed user id value from DataStore preferences.
 */
class UserIdCollector(
    private val downstream: FlowCollector<Long?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null means no user id is stored; zero or negative ids pass unchanged.
        downstream.emit(value[AuthRepository.KEY_USER_ID])
    }
}
