/*
 * Turns each Preferences snapshot from the source flow into the chat's initial message limit,
 * emitting one Int for every upstream emission.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.ranges.coerceAtLeast

private class ChatInitialMessageLimitFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            object : FlowCollector<Preferences> {
                // Parsed values below 1 are raised to 1, so "0" or "-3" give 1, while "abc" or a
                // missing key gives 40.
                override suspend fun emit(value: Preferences) {
                    // Stored as a string; missing or unparsable values fall back to 40
                    val limit = value[AppSettingsRepository.KEY_CHAT_INITIAL_MESSAGE_LIMIT]?.toIntOrNull()
                        ?.coerceAtLeast(1)
                        ?: 40
                    collector.emit(limit)
                }
            },
        )
    }
}
