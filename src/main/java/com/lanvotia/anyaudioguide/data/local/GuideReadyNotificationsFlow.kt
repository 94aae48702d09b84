/*
 * Maps each Preferences value from the source flow to whether guide-ready notifications are on,
 * emitting one Boolean per upstream value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideReadyNotificationsFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // Only the exact string "false" disables; a missing key or other text such as
                    // "False" yields true.
                    collector.emit(
                        value[AppSettingsRepository.KEY_GUIDE_READY_NOTIFICATIONS_ENABLED] != "false",
                    )
                }
            },
        )
    }
}
