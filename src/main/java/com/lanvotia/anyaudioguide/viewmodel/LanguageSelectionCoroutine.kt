package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.GuideLanguage

import kotlinx.coroutines.CoroutineScope

/** Language switch: starts the two-phase pack sync with the saved TTS voice; failures are ignored. */
internal class LanguageSelectionCoroutine(
    private val vm: SettingsViewModel,
    private val language: GuideLanguage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception, including from reading the saved voice, is swallowed, so a failed sync
        // does not propagate to the caller.
        runCatching {
            val code = language.code
            val ttsVoice = vm.appSettings.getTtsVoice()
            vm.languagePackCoordinator.startTwoPhase(code, ttsVoice, true)
        }
    }
}
