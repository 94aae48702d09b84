/*
 * Builds one GuideStylePrefs from each preferences snapshot and forwards it downstream, so each
 * snapshot yields exactly one emission.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import kotlinx.coroutines.flow.FlowCollector

class GuideStyleCollector<T>(private val downstream: FlowCollector<GuideStylePrefs>) : FlowCollector<Preferences> {
    /**
     * The four keys are read independently, so a snapshot that stores only the fun value emits it
     * beside the default length, history depth and affirmation.
     */
    override suspend fun emit(value: Preferences) {
        // Each missing value falls back to the default style
        val emitPrefs = GuideStylePrefs(
            length = value[AppSettingsRepository.KEY_STYLE_LENGTH] ?: GuideStylePrefs.DEFAULT.length,
            funFactor = value[AppSettingsRepository.KEY_STYLE_FUN] ?: GuideStylePrefs.DEFAULT.funFactor,
            historyDepth = value[AppSettingsRepository.KEY_STYLE_HISTORY] ?: GuideStylePrefs.DEFAULT.historyDepth,
            affirmation = value[AppSettingsRepository.KEY_STYLE_AFFIRMATION] ?: GuideStylePrefs.DEFAULT.affirmation,
        )
        downstream.emit(emitPrefs)
    }
}
