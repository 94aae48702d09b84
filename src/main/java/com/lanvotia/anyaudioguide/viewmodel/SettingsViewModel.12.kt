package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.CannedIntroScripts
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Backs the settings screen: voice previews, hands-free settings, and a single user-facing
 * message.
 */
class SettingsViewModel(
    private val appContext: Context,
    internal val appSettings: AppSettingsRepository,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val guideApi: GuideApi,
    private val ttsVoiceRepository: TtsVoiceRepository,
    private val guideAudioPlayer: GuideAudioPlayer,
    internal val log: AppLogger,
) : ViewModel() {

    /**
     * True while a preview coroutine runs, so a second request is dropped rather than overlapping
     * playback.
     */
    private val _voicePreviewBusy = MutableStateFlow(false)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun previewTtsVoice(voice: String) {
        if (_voicePreviewBusy.value) return
        viewModelScope.launch {
            _voicePreviewBusy.value = true
            try {
                // A preview-only option plays nothing here; the early return still passes through
                // finally, which clears the busy flag.
                ttsVoiceRepository.option(voice)?.takeIf { it.previewOnly }?.let {
                    return@launch
                }
                // The canned clip comes first. Only an ApiException switches to synthesis; any
                // other error goes straight to the outer handlers.
                val previewPath = try {
                    cannedIntroPlayer.preparePreview(voice).audioFile.absolutePath
                } catch (e: ApiException) {
                    // No canned clip available: synthesize the preview text instead.
                    val language = appSettings.getGuideLanguage()
                    val playText = CannedIntroScripts.previewText(appContext, language.code)
                    // The timestamp gives each synthesized preview its own cache file name.
                    val tmp = File(
                        appContext.cacheDir,
                        "tts-preview-${System.currentTimeMillis()}.mp3",
                    )
                    guideApi.synthesizeSpeech(
                        text = playText,
                        outputFile = tmp,
                        voice = voice,
                        cacheExempt = true,
                    ).absolutePath
                }
                guideAudioPlayer.play(
                    previewPath,
                    appContext.getString(R.string.media_voice_preview),
                    voice,
                )
                log.ui("tts_voice_preview", "voice=$voice")
            } catch (e: ApiException) {
                // This also catches an ApiException thrown by the synthesis fallback. A null
                // exception message falls back to the localized text.
                _message.value =
                    e.message ?: appContext.getString(R.string.msg_could_not_preview_voice)
            } catch (e: Exception) {
                _message.value =
                    e.message ?: appContext.getString(R.string.msg_could_not_preview_voice)
            } finally {
                // Runs on success, early return and failure alike, so one failed preview never
                // blocks later ones.
                _voicePreviewBusy.value = false
            }
        }
    }

    fun setHandsFreeDefault(enabled: Boolean) {
        viewModelScope.launch { appSettings.setHandsFreeDefault(enabled) }
    }

    fun setHandsFreeSilenceMs(ms: Long) {
        viewModelScope.launch { appSettings.setHandsFreeSilenceMs(ms) }
    }
}
