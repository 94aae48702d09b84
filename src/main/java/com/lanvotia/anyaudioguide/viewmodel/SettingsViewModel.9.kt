package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.PatchMeRequest
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    application: Application,
    internal val appSettings: AppSettingsRepository,
    private val profileRepository: ProfileRepository,
    private val ttsVoiceRepository: TtsVoiceRepository,
    internal val languagePackCoordinator: LanguagePackCoordinator,
    internal val log: AppLogger,
) : ViewModel() {

    private val appContext: Context = application.applicationContext

    private val _pendingLanguage = MutableStateFlow<GuideLanguage?>(null)
    private val _showPackReadyDialog = MutableStateFlow(false)
    private val _languageBusy = MutableStateFlow(false)
    private val _canAccessDebugSettings = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)

    fun selectLanguage(language: GuideLanguage) {
        // A tap on the active language is ignored only when nothing is pending, so the user can
        // reselect it to cancel a pending switch.
        if (language.code == guideLanguage.value.code && _pendingLanguage.value == null) return
        // Ignores a repeat tap on the language whose ready dialog is already showing.
        if (_pendingLanguage.value?.code == language.code && _showPackReadyDialog.value) return
        viewModelScope.launch {
            _pendingLanguage.value = language
            _showPackReadyDialog.value = false
            _languageBusy.value = true
            val ready = languagePackCoordinator.ensureSherpaReady(language.code)
            _languageBusy.value = false
            if (ready) {
                _showPackReadyDialog.value = true
                // Content loads in its own coroutine so the dialog appears without waiting for it.
                viewModelScope.launch {
                    loadLanguageContent(language)
                }
            } else {
                _message.value = appContext.getString(R.string.settings_language_failed)
                // Clearing the pending language lets the current language be treated as settled
                // again.
                _pendingLanguage.value = null
            }
        }
    }

    fun confirmApplyPendingLanguage() {
        // No-op when no language is pending.
        val pending = _pendingLanguage.value ?: return
        viewModelScope.launch {
            // Only users with debug access pin their chosen voice to the new language.
            val voiceToSave = pending.takeIf { _canAccessDebugSettings.value }?.let { ttsVoice.value }
            if (voiceToSave != null) {
                val voiceResult = runCatching {
                    ttsVoiceRepository.save(pending.code, voiceToSave)
                }
                voiceResult.onFailure {
                    _message.value = it.message ?: appContext.getString(R.string.settings_voice_save_failed)
                    // Aborts before any setting changes, leaving the pending language and dialog
                    // in place so the user can retry.
                    return@launch
                }
                // Cannot throw here, since failure has already returned.
                val saved = voiceResult.getOrThrow()
                appSettings.cacheServerVoices(mapOf(pending.code to saved.voiceId))
            }
            appSettings.enableLanguageScopedTtsVoice()
            appSettings.setGuideLanguageCode(pending.code)
            AppLocaleController.apply(pending.code)
            // Profile sync failures are ignored; the language is already applied locally.
            runCatching {
                profileRepository.patchMe(PatchMeRequest(guideLanguageCode = pending.code))
            }
            _showPackReadyDialog.value = false
            _pendingLanguage.value = null
            log.ui("settings_language_applied", pending.code)
            refreshVoicePackStatuses()
        }
    }

    fun dismissPackReadyDialog() {
        viewModelScope.launch {
            _showPackReadyDialog.value = false
            _pendingLanguage.value = null
            // Restores the locale of the stored language, discarding any pending choice.
            val current = appSettings.getGuideLanguage()
            AppLocaleController.apply(current.code)
        }
    }

    fun setGuideLanguage(language: GuideLanguage) {
        selectLanguage(language)
    }

    fun setGuideStyle(style: GuideStylePrefs) {
        viewModelScope.launch {
            appSettings.setGuideStyle(style)
        }
    }

}
