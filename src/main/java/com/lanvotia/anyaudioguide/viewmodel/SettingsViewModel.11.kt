package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.CannedIntroScripts
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val appContext: Context,
    private val appSettings: AppSettingsRepository,
    private val authRepository: AuthRepository,
    private val tourPlaybackSync: TourPlaybackSync,
    private val cannedIntroSync: CannedIntroSync,
    private val ttsVoiceRepository: TtsVoiceRepository,
) : ViewModel() {
    /** Invalidates in-flight [setTtsVoice] saves when the user picks another voice. */
    private var voiceSelectionEpoch: Int = 0

    private val _voiceSelectionBusy = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)

    fun setTtsVoice(voice: String) {
        // Voice changes are ignored while host controls are locked.
        if (tourPlaybackSync.hostControlsLocked.value) return
        val option = ttsVoiceRepository.option(voice)
        // Preview-only voices cannot be selected.
        if (option?.previewOnly == true) return

        viewModelScope.launch {
            // Snapshot the guide language before the network round trip.
            val lang = appSettings.getGuideLanguage().code
            // Each pick bumps the epoch. Every later check compares against it so a stale job
            // never overwrites, rolls back or un-busies a newer pick.
            val thisSelection = ++voiceSelectionEpoch
            val previousVoice = appSettings.getTtsVoice()
            val previousLabel = appSettings.getTtsVoiceLabel()
            _voiceSelectionBusy.value = true
            val savedId: String? =
                try {
                    // Saved locally before any network call. When signed out, the early return
                    // keeps this local-only choice, and the finally block still clears the busy
                    // flag.
                    appSettings.setTtsVoice(voice, option?.label)
                    if (!authRepository.signedInCached.value) return@launch

                    val saved = runCatching { ttsVoiceRepository.save(lang, voice) }
                        .getOrElse { err ->
                            // Roll back to the previous voice unless a newer pick took over.
                            if (thisSelection == voiceSelectionEpoch) {
                                appSettings.setTtsVoice(previousVoice, previousLabel)
                                _message.value = err.message ?: appContext.getString(R.string.settings_voice_save_failed)
                            }
                            return@launch
                        }

                    // A newer pick took over while saving, so this job must not write its result.
                    if (thisSelection != voiceSelectionEpoch) return@launch
                    // The saved id can differ from the requested one. The label is looked up for
                    // the saved id and falls back to the picked option's label.
                    appSettings.setTtsVoice(
                        saved.voiceId,
                        ttsVoiceRepository.option(saved.voiceId)?.label ?: option?.label,
                    )
                    val previewReady =
                        cannedIntroSync.ensureClip(
                            saved.voiceId,
                            "preview",
                            0,
                            CannedIntroScripts.previewText(appContext, lang),
                            language = lang,
                        )
                    // For a non-English tour, fall back to an English preview when the
                    // tour-language clip isn't ready.
                    if (!previewReady && lang != "en") {
                        cannedIntroSync.ensureClip(
                            saved.voiceId,
                            "preview",
                            0,
                            CannedIntroScripts.previewText(appContext, "en"),
                            language = "en",
                        )
                    }
                    saved.voiceId
                } finally {
                    // Only the latest selection clears the flag, so a finishing older job cannot
                    // hide a newer job's busy state.
                    if (thisSelection == voiceSelectionEpoch) {
                        _voiceSelectionBusy.value = false
                    }
                }
            val voiceId = savedId ?: return@launch
            if (thisSelection != voiceSelectionEpoch) return@launch
            // Download the tour-language voicing and an English fallback; an English tour
            // only needs one. Best-effort: failures are ignored.
            runCatching { cannedIntroSync.ensureVoice(voiceId, interactive = true, language = lang) }
            if (lang != "en") {
                runCatching {
                    cannedIntroSync.ensureVoice(
                        voiceId,
                        interactive = true,
                        language = "en",
                    )
                }
            }
            // Statuses are refreshed only if no newer pick started during the downloads.
            if (thisSelection == voiceSelectionEpoch) {
                refreshVoicePackStatuses()
            }
        }
    }

}
