package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the stored preferences to the user's guide style. The four values
 * are stored as floats and fall back to [GuideStylePrefs.DEFAULT].
 */
class GuideStyleFlow(private val source: Flow<Preferences>) : Flow<GuideStylePrefs> {
    override suspend fun collect(collector: FlowCollector<GuideStylePrefs>) {
        // Cold: nothing is read until collected, and each source emission becomes exactly one
        // GuideStylePrefs downstream.
        source.collect(GuideStyleCollector<Preferences>(collector))
    }
}
