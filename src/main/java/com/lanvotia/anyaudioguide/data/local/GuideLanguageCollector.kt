/*
 * Maps every stored Preferences snapshot to one GuideLanguage, using the default language's code
 * when no code is stored.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import kotlinx.coroutines.flow.FlowCollector

class GuideLanguageCollector<T>(private val downstream: FlowCollector<GuideLanguage>) :
    FlowCollector<T>
{
    override suspend fun emit(value: T) {
        // Any value that is not Preferences throws ClassCastException here.
        val preferences = value as Preferences
        downstream.emit(
            GuideLanguages.fromCode(
                preferences[AppSettingsRepository.KEY_GUIDE_LANGUAGE_CODE]
                    ?: GuideLanguages.DEFAULT.code
            )
        )
    }
}
