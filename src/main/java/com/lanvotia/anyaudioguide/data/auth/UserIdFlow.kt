package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper around the single [AuthRepository.KEY_USER_ID] key in DataStore.
 */
class UserIdFlow(
    private val source: Flow<Preferences>,
) : Flow<Long?> {
    /**
     * One value per Preferences snapshot; the same id is emitted again when other keys change.
     */
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(UserIdCollector(collector))
    }
}
