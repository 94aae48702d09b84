package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.audio.AudioIoSnapshot
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.TtsVoiceOption
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import com.lanvotia.anyaudioguide.data.remote.VoicePackStatus
import com.lanvotia.anyaudioguide.data.update.AppUpdateUiState
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.i18n.LanguagePackProgress
import com.lanvotia.anyaudioguide.map.MapCacheSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Settings screen: audio language, TTS voice, guide/autoplay/playback preferences, and account. */
class SettingsViewModel(application: Application) : ViewModel() {

    private val appSettings = AppSettingsRepository(application)
    private val cannedIntroSync = CannedIntroSync(application)
    /**
     * Property initializers run top to bottom, so appSettings must stay declared above this line;
     * otherwise the repository would receive it before it is assigned.
     */
    private val ttsVoiceRepository = TtsVoiceRepository(application, appSettings)

    /** Canonical language list, re-exposed so the settings screen can compose it at launch. */
    val languageOptions: List<GuideLanguage> = GuideLanguage.OPTIONS

    /**
     * This has no initializer, so Kotlin requires it to be assigned in an init block; any flow
     * that block reads must be declared above it.
     */
    val packProgress: StateFlow<LanguagePackProgress>

    /**
     * The shared manager state is exposed directly, so every collector sees the same updates.
     */
    val appUpdateState: StateFlow<AppUpdateUiState> = AppUpdateManager.state

    /** Language tapped but not yet applied — held until the user confirms in the dialog. */
    val pendingLanguage: StateFlow<GuideLanguage?>
    /** Set once one or more packs have downloaded; drives the "ready to use" reminder dialog. */
    val showPackReadyDialog: StateFlow<Boolean>

    /**
     * This also has no initializer and must be assigned in an init block before construction
     * finishes.
     */
    val languageBusy: StateFlow<Boolean>

    /** Installed app version name. */
    val appVersion: String = BuildConfig.VERSION_NAME

    /**
     * This is the repository's flow exposed as is. refreshVoicePackStatuses reads its current
     * value, so statuses reflect the catalogue as of that call.
     */
    val voiceOptions: StateFlow<List<TtsVoiceOption>> = ttsVoiceRepository.options
    /**
     * Any non-empty base URL counts as using the server API; the value is not otherwise checked.
     */
    val usesServerApi: Boolean = BuildConfig.API_BASE_URL.isNotEmpty()
    /** Signed-in account email, exposed so the settings screen can offer a sign-out control. */
    val accountEmail: StateFlow<String> = AccountManager.session
        .map { it?.email.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /** True while an account session is signed in. */
    val signedIn: StateFlow<Boolean> = AccountManager.session
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** False whenever the device session is signed in but realtime could not be reached. */
    val realtimeConnected: StateFlow<Boolean> = AccountManager.realtimeConnected

    /** True while sign-in / credential provisioning is in flight. */
    val accountBusy: StateFlow<Boolean> = AccountManager.busy

    /**
     * Eagerly starts collecting for the ViewModel's lifetime. Until the repository emits, this
     * holds GuideLanguage.DEFAULT rather than the stored choice.
     */
    val guideLanguage: StateFlow<GuideLanguage> = appSettings.guideLanguage
        .stateIn(viewModelScope, SharingStarted.Eagerly, GuideLanguage.DEFAULT)

    /** Guide style (tone / presentation / art descriptions), surfaced in Settings. */
    val guideStyle: StateFlow<GuideStylePrefs> = appSettings.guideStyle
        .stateIn(viewModelScope, SharingStarted.Eagerly, GuideStylePrefs())

    /** Playback rate returned by [AppSettingsRepository.playbackSpeed]; the settings screen renders it as a slider. */
    val playbackSpeed: StateFlow<Float> = appSettings.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_PLAYBACK_SPEED)

    /** Guide playback volume returned by [AppSettingsRepository.guideVolume]; the settings screen renders it as a slider. */
    val guideVolume: StateFlow<Float> = appSettings.guideVolume
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_GUIDE_VOLUME)

    /** Host announcement / cue volume. */
    val cueVolume: StateFlow<Float> = appSettings.cueVolume
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_CUE_VOLUME)

    /** Global UI-scale multiplier, applied root-wide. */
    val uiScaleChoice: StateFlow<Float> = appSettings.uiScaleChoice
        .stateIn(viewModelScope, SharingStarted.Eagerly, 1f)

    /** Guide-controlled mode: the host owns stop-level media. */
    val hostControlsLocked: StateFlow<Boolean> = RoleManager.settings
        .map { it.hostControlsLocked }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoleManager.current().settings.hostControlsLocked)

    /**
     * This holds the placeholder initial value until the repository's first emission.
     */
    val ttsVoice: StateFlow<String> = appSettings.ttsVoice
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /** Human-readable label of the remembered TTS voice. */
    val ttsVoiceLabel: StateFlow<String> = appSettings.ttsVoiceLabel
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * This starts as true, so hands-free reads as on until the stored value arrives.
     */
    val handsFreeDefault: StateFlow<Boolean> = appSettings.handsFreeDefault
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** After how long of continuous silence the mic/VAD session closes; applies from the next listen. */
    val handsFreeSilenceMs: StateFlow<Long> = appSettings.handsFreeSilenceMs
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_HANDS_FREE_SILENCE_MS)

    /** Pause outside media while the guide speaks. */
    val handsFreePausesExternalMedia: StateFlow<Boolean> = appSettings.handsFreePausesExternalMedia
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Arm the wake phrase to open chat while hands-free is on. */
    val handsFreeWakePhrase: StateFlow<Boolean> = appSettings.handsFreeWakePhrase
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** True while a Spotify account is linked. */
    val spotifyLinked: StateFlow<Boolean> = SpotifyAccountManager.connected
        .stateIn(viewModelScope, SharingStarted.Eagerly, SpotifyAccountManager.isConnected)

    /** Current audio input/output snapshot. */
    val audioIo: StateFlow<AudioIoSnapshot> = AudioDeviceRouter.snapshot
        .stateIn(viewModelScope, SharingStarted.Eagerly, AudioDeviceRouter.currentSnapshot())

    /** Hands-free gate rise over the live ambient floor (+dB). */
    val speechAboveAmbient: StateFlow<Int> = appSettings.speechAboveAmbient
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_SPEECH_ABOVE_AMBIENT)

    /** Hands-free gate absolute floor (+dB). */
    val speechAboveFloor: StateFlow<Int> = appSettings.speechAboveFloor
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_SPEECH_ABOVE_FLOOR)

    /** Hands-free VAD sensitivity preset (applies from the next listening session). */
    val micVadSensitivity: StateFlow<MicVadSensitivity> = appSettings.micVadSensitivity
        .stateIn(viewModelScope, SharingStarted.Eagerly, MicVadSensitivity.NORMAL)

    /** True while GPS location use is enabled. */
    val gpsEnabled: StateFlow<Boolean> = appSettings.gpsEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** True while the approaching-stop audio alerts are enabled. */
    val approachAlertsEnabled: StateFlow<Boolean> = appSettings.approachAlertsEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** In-tour master switch for the approaching-stop chime. */
    val approachingStopAlertsEnabled: StateFlow<Boolean> = appSettings.approachingStopAlertsEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** True while the nearby (unvisited POI) approach alert is enabled. */
    val nearbyPoiAlertsEnabled: StateFlow<Boolean> = appSettings.nearbyPoiAlertsEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** True while the "your guide is ready" notification is enabled. */
    val guideReadyNotificationsEnabled: StateFlow<Boolean> = appSettings.guideReadyNotificationsEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Map blue-dot / follow-me walk-tracking master switch. */
    val showMyLocationOnMap: StateFlow<Boolean> = appSettings.showMyLocationOnMap
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Lead time (minutes) for the approaching-stop alert. */
    val approachStopLeadMinutes: StateFlow<Int> = appSettings.approachStopLeadMinutes
        .stateIn(viewModelScope, SharingStarted.Eagerly, 1)

    /** Lead time (minutes) for nearby POI alerts. */
    val poiLeadMinutes: StateFlow<Int> = appSettings.poiLeadMinutes
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_POI_LEAD_MINUTES)

    /** Morning chat nudge toggle. */
    val morningReminderEnabled: StateFlow<Boolean> = appSettings.morningReminderEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Evening chat nudge toggle. */
    val eveningReminderEnabled: StateFlow<Boolean> = appSettings.eveningReminderEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** When on, a "Delete guide audio" button in the guide list clears synced guide audio. */
    val showDeleteAudioButton: StateFlow<Boolean> = appSettings.showDeleteAudioButton
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Keep on-device logs and audio backup on the phone. */
    val persistOnDeviceLogs: StateFlow<Boolean> = appSettings.persistOnDeviceLogs
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Bytes of stored on-device logs + guide-audio backup, for the keep-on-phone storage line. */
    val persistLogBytes: StateFlow<Long>

    /**
     * combine emits only once both prefs flows have emitted. The initial value is read
     * synchronously from the current prefs so the screen has a real value straight away.
     */
    val tourSharing: StateFlow<TourSharingUi> = combine(
        FamilyBoardSharingPrefs.enabled, FamilyBoardSharingPrefs.shareMyLocation
    ) { en, s -> TourSharingUi(en, s) }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            TourSharingUi(FamilyBoardSharingPrefs.isEnabled, FamilyBoardSharingPrefs.isShareMyLocation))

    /**
     * This also has no initializer and must be assigned in an init block before construction
     * finishes.
     */
    val tourStopBar: StateFlow<TourStopBarUi>

    /** Preferred map/navigation app for walking directions. */
    val preferredNavPackage: StateFlow<String> = appSettings.preferredNavPackage
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.NAV_AUTO)

    /** Whether the user shares their location during a tour. */
    val shareMyTourLocation: StateFlow<Boolean> = appSettings.shareMyTourLocation
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_SHARE_MY_TOUR_LOCATION)

    /** Controls the first-run setup: false until the user finishes onboarding. */
    val initialReady: StateFlow<Boolean> = appSettings.initialReady
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** True once the voice catalogue is ready. */
    val voiceCatalogReady: StateFlow<Boolean> = ttsVoiceRepository.catalogueReady

    // Profile-derived preferences; `null` while not yet known.

    /** Marketing / newsletter opt-in. */
    val marketingOptIn: StateFlow<Boolean?> = RoleManager.settings
        .map { it.marketingOptIn }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoleManager.current().settings.marketingOptIn)

    /** Product improvement / service-usage consent. */
    val productImprovementOptIn: StateFlow<Boolean?> = RoleManager.settings
        .map { it.productImprovementOptIn }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoleManager.current().settings.productImprovementOptIn)

    /** Anonymized analytics consent. */
    val analyticsOptIn: StateFlow<Boolean?> = RoleManager.settings
        .map { it.analyticsOptIn }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoleManager.current().settings.analyticsOptIn)

    /** "May the guide use your name" consent. */
    val guideMayUseName: StateFlow<Boolean?> = RoleManager.settings
        .map { it.guideMayUseName }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoleManager.current().settings.guideMayUseName)

    /** True while a profile-pref toggle is being saved (disables the row). */
    val profilePrefsBusy: StateFlow<Boolean> = RoleManager.settings
        .map { it.profilePrefsBusy }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoleManager.current().settings.profilePrefsBusy)

    /** How many recent live-chat turns are re-sent to seed a fresh session. */
    val chatInitialLimit: StateFlow<Int> = appSettings.chatInitialLimit
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsRepository.DEFAULT_CHAT_INITIAL_LIMIT)

    /** Last speech-presence snapshot pushed by the live mic session (for the status panel). */
    val lastSpeechPresence: StateFlow<SpeechPresenceAnalyzer.Result?> = MicSession.lastPresence
    /** Release gate for the verification/debug settings. */
    val canAccessDebugSettings: StateFlow<Boolean> = DebugSettingsGate.enabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, DebugSettingsGate.isEnabled)
    /** True once [canAccessDebugSettings] reflects a resolved check (drives a neutral pending state). */
    val debugAccessResolved: StateFlow<Boolean> = DebugSettingsGate.resolved
        .stateIn(viewModelScope, SharingStarted.Eagerly, DebugSettingsGate.resolved.value)

    /**
     * refreshVoicePackStatuses is the only writer here, and the map stays empty until it first
     * runs.
     */
    private val _voicePackStatuses = MutableStateFlow<Map<String, VoicePackStatus>>(emptyMap())
    /** Per-voice download status for the user's chosen language — drives the onboarding pack step + the settings download buttons. */
    val voicePackStatuses: StateFlow<Map<String, VoicePackStatus>> = _voicePackStatuses

    /** Cached offline map tiles — size + tile count, surfaced in the Map cache settings block. */
    val mapCacheInventory: StateFlow<MapCacheSnapshot> = MapCacheInventory.snapshot
    /** True while the map tile cache is counted or cleared. */
    val mapCacheBusy: StateFlow<Boolean> = MapCacheInventory.busy

    /** Re-reads every catalogued voice's offline-pack status for the current guide language. */
    fun refreshVoicePackStatuses() {
        // Each call starts its own coroutine, and these are cancelled when the ViewModel is
        // cleared. Overlapping refreshes are not serialized, so whichever finishes last sets the
        // map.
        viewModelScope.launch {
            // The language is read from the repository here rather than from guideLanguage,
            // because that flow starts as DEFAULT until the repository first emits.
            val language = appSettings.getGuideLanguage().code
            // Progress is read once before the loop, so every row is compared against the same
            // snapshot; progress that moves during the loop shows up only on the next refresh.
            val live = cannedIntroSync.downloadProgress.value
            // The whole map is replaced, not merged. Voices missing from the catalogue lose their
            // entry, an empty catalogue yields an empty map, and if two options share an id the
            // later one wins.
            _voicePackStatuses.value = voiceOptions.value.associate { option ->
                val status = cannedIntroSync.localPackStatus(option.id, language)
                // A pack that is downloading right now reports its live progress.
                option.id to if (live != null && live.voiceId == option.id &&
                    live.languageCode.equals(language, ignoreCase = true)) {
                    // Only the one voice whose id and language match the live download gets its
                    // status overridden (language matched ignoring case, so "EN" matches "en").
                    // Other fields come from the local status, and only the three download fields
                    // are replaced.
                    status.copy(downloading = true, downloadCompleted = live.completed, downloadTotal = live.total)
                } else status
            }
        }
    }

    /** Loads the cached voice catalogue for the current guide language. */
    fun loadCachedVoices() {
        // This runs in viewModelScope, so a load still pending when the screen's ViewModel is
        // cleared is cancelled.
        viewModelScope.launch {
            val lang = appSettings.getGuideLanguage().code
            val loaded = ttsVoiceRepository.loadCached(languageCode = lang)
            // The remembered label is only updated when the cached catalogue actually loaded; on
            // failure the existing label stays as it is.
            if (loaded) {
                rememberSelectedVoiceLabel()
            }
        }
    }

}
