package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val app: Application,
    private val ttsVoiceRepository: TtsVoiceRepository
) : ViewModel() {
    // True once the TTS voice catalog is ready to render a selector.
    private val _voiceCatalogReady = MutableStateFlow(false)
    internal val appSettings = AppSettingsRepository(app, viewModelScope)

    private suspend fun rememberSelectedVoiceLabel() {
        val selectedId = appSettings.getTtsVoice()
        // A missing or blank label leaves the stored label unchanged.
        val label = ttsVoiceRepository.option(selectedId)?.label?.trim().orEmpty()
        if (label.isEmpty()) return
        // The selection may have changed while the label was looked up.
        if (appSettings.getTtsVoice() != selectedId) return
        appSettings.setTtsVoiceLabel(label)
    }

    // Epoch counter for voice selection. The background refresh captures the value at start; if it
    // changes before the results come back, the requested language's entry is left out of the
    // cached server map and the selected label is not re-remembered.
    private var voiceSelectionEpoch = 0
    // Count of in-flight first-load voice refreshes. The catalog is marked ready only once every
    // one of them has finished. Refreshes that start with the catalog already ready never touch this.
    private var voiceCatalogLoads = 0
    /**
     * Each call launches its own coroutine, so refreshes can overlap. The counter and epoch below
     * exist for that case.
     */
    fun refreshVoiceCatalog() {
        viewModelScope.launch {
            // Caches are per-language: show the current language's cached voices first.
            val lang = appSettings.getGuideLanguage()
            if (ttsVoiceRepository.loadCached(lang.code)) {
                _voiceCatalogReady.value = true
                rememberSelectedVoiceLabel()
            }
            // Only a load that starts before the catalog is ready raises the loading guard.
            val isFirstLoad = !_voiceCatalogReady.value
            // A cache hit above has already set ready, so that refresh skips the counter and its
            // finally block leaves it untouched.
            if (isFirstLoad) voiceCatalogLoads++
            val epochAtStart = voiceSelectionEpoch
            try {
                val requestedCode = appSettings.getGuideLanguage().code
                // A failed fetch or an empty map becomes null, which leaves the cache as it is.
                // The refresh below still runs.
                val effectiveMap = runCatching { ttsVoiceRepository.fetchEffective() }
                    .getOrNull()?.takeIf { it.isNotEmpty() }
                // Persist the effective map. If the user selected a voice mid-flight (epoch
                // changed), drop the requested language's entry so it doesn't overwrite that
                // selection in the cache.
                effectiveMap?.let { map ->
                    val cacheMap = if (epochAtStart == voiceSelectionEpoch) map
                        else map.filterNot { it.key.equals(requestedCode, ignoreCase = true) }
                    // Filtering can empty the map when it held only the requested language.
                    // Nothing is cached then.
                    if (cacheMap.isNotEmpty()) appSettings.cacheServerVoices(cacheMap)
                }
                ttsVoiceRepository.refresh(requestedCode)
                // Only remember the selected label if no user selection happened while fetching.
                if (epochAtStart == voiceSelectionEpoch) rememberSelectedVoiceLabel()
            } finally {
                // Clear the loading guard only when the last concurrent first load finishes.
                if (isFirstLoad) {
                    // This runs even when the fetch or refresh throws, so a failed first load
                    // still counts down and can mark the catalog ready.
                    voiceCatalogLoads--
                    if (voiceCatalogLoads <= 0) _voiceCatalogReady.value = true
                }
            }
        }
    }

}
