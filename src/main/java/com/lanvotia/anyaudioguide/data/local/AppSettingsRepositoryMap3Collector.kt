package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsRepositoryMap3Collector<T>(private val downstream: FlowCollector<GuideStylePrefs>) : FlowCollector<Preferences> {
    /**
     * Fields fall back independently: a store holding only the length yields that length with the
     * default fun, history and affirmation values.
     */
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Each missing value falls back to the default style
        val emitPrefs = GuideStylePrefs(
            length = prefs[AppSettingsRepository.KEY_STYLE_LENGTH] ?: GuideStylePrefs.DEFAULT.length,
            funFactor = prefs[AppSettingsRepository.KEY_STYLE_FUN] ?: GuideStylePrefs.DEFAULT.funFactor,
            historyDepth = prefs[AppSettingsRepository.KEY_STYLE_HISTORY] ?: GuideStylePrefs.DEFAULT.historyDepth,
            affirmation = prefs[AppSettingsRepository.KEY_STYLE_AFFIRMATION] ?: GuideStylePrefs.DEFAULT.affirmation,
        )
        // One style goes downstream for every source emission, even if the four values are
        // unchanged.
        downstream.emit(emitPrefs)
    }
}
