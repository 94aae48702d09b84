/*
 * Adapts a flow of Preferences snapshots into a GuideLanguage flow: every collect starts a fresh
 * upstream collection and passes each snapshot to a GuideLanguageCollector wrapping the caller's
 * collector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideLanguageFlow(private val upstream: Flow<Preferences>) : Flow<GuideLanguage>
{
    override suspend fun collect(collector: FlowCollector<GuideLanguage>) {
        upstream.collect(GuideLanguageCollector<Preferences>(collector))
    }
}
