package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.AppBuildInfo
import com.lanvotia.anyaudioguide.audio.AudioIoRouter
import com.lanvotia.anyaudioguide.audio.AudioIoSnapshot
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.SpotifyRemoteController
import com.lanvotia.anyaudioguide.audio.TtsVoiceOption
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.OneTimePromptReset
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import com.lanvotia.anyaudioguide.map.MapCacheInventory
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @param:ApplicationContext private val appContext: Context,
    internal val appSettings: AppSettingsRepository,
    private val authRepository: AuthRepository,
    private val createSignalsStore: CreateSignalsStore,
    private val acquisitionStore: AcquisitionStore,
    private val accountRepository: AccountRepository,
    private val profileRepository: ProfileRepository,
    private val tripRealtime: TripRealtimeClient,
    private val tourPlaybackSync: TourPlaybackSync,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val tourLocationShare: TourLocationShare,
    private val tourReminderScheduler: TourReminderScheduler,
    private val cannedIntroPlayer: CannedIntroPlayer,
    internal val cannedIntroSync: CannedIntroSync,
    private val guideApi: GuideApi,
    private val ttsVoiceRepository: TtsVoiceRepository,
    internal val languagePackCoordinator: LanguagePackCoordinator,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val graphicsRepository: GraphicsRepository,
    private val destinationsRepository: DestinationsRepository,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val audioIoRouter: AudioIoRouter,
    private val appUpdateCoordinator: AppUpdateCoordinator,
    private val clientConfig: ClientConfigRepository,
    private val mapCacheInventoryService: MapCacheInventory,
    private val onDeviceDebugLog: OnDeviceDebugLog,
    internal val spotifyRemote: SpotifyRemoteController,
    private val oneTimePromptReset: OneTimePromptReset,
    internal val log: AppLogger,
) : ViewModel() {
    // Fixed list of all guide languages, not filtered by installed packs.
    val languageOptions = GuideLanguages.all
    val packProgress = languagePackCoordinator.progress
    val appUpdateState = appUpdateCoordinator.uiState

    private val _pendingLanguage = MutableStateFlow<GuideLanguage?>(null)
    val pendingLanguage = _pendingLanguage.asStateFlow()
    private val _showPackReadyDialog = MutableStateFlow(false)
    val showPackReadyDialog = _showPackReadyDialog.asStateFlow()
    private val _languageBusy = MutableStateFlow(false)
    val languageBusy = _languageBusy.asStateFlow()
    // Read once at construction and never updated.
    val appVersion: String = AppBuildInfo.settingsLabel
    val voiceOptions: StateFlow<List<TtsVoiceOption>> = ttsVoiceRepository.voices
    // Always true in this class.
    val usesServerApi: Boolean = true
    // `WhileSubscribed(5000)` keeps the upstream collection alive for 5 s after the last
    // subscriber leaves. A brief gap in observers does not restart it. Until the first emission,
    // subscribers see the initial value given here.
    val accountEmail = authRepository.accountEmail.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )
    val signedIn = authRepository.isSignedIn.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false,
    )
    // Shared the same way as the public flows, but it is collected only while something in this
    // class subscribes to it.
    private val realtimeConnected = tripRealtime.connected.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _accountBusy = MutableStateFlow(false)
    val accountBusy = _accountBusy.asStateFlow()

    // The initial values passed to `stateIn` here and below are only shown before the stored
    // setting first emits. If one differs from the stored value, the UI shows it briefly and then
    // switches.
    val guideLanguage = appSettings.guideLanguage.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), GuideLanguages.DEFAULT,
    )
    val guideStyle = appSettings.guideStyle.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), GuideStylePrefs.DEFAULT,
    )
    val playbackSpeed = appSettings.playbackSpeed.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 1f,
    )
    val guideVolume = appSettings.guideVolume.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 1f,
    )
    val cueVolume = appSettings.cueVolume.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 1f,
    )
    val uiScaleChoice = appSettings.uiScaleChoice.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), null,
    )
    // Exposed directly from the sync component, without the 5 s sharing wrapper used for settings.
    val hostControlsLocked = tourPlaybackSync.hostControlsLocked
    val ttsVoice = appSettings.ttsVoice.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), "onyx",
    )
    val ttsVoiceLabel = appSettings.ttsVoiceLabel.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), "",
    )
    val handsFreeDefault = appSettings.handsFreeDefault.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    // Default silence window is 4000 ms, which is 4 s.
    val handsFreeSilenceMs = appSettings.handsFreeSilenceMs.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 4000L,
    )
    val handsFreePausesExternalMedia = appSettings.handsFreePausesExternalMedia.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    val handsFreeWakePhrase = appSettings.handsFreeWakePhrase.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    val spotifyLinked = appSettings.spotifyLinked.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    val audioIo = audioIoRouter.snapshot.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), AudioIoSnapshot(),
    )
    // Both thresholds default to the fields of `MicVadSensitivity.Default`, so the initial values
    // agree with the sensitivity default below.
    val speechAboveAmbient = appSettings.speechAboveAmbient.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), MicVadSensitivity.Default.speechAboveAmbient,
    )
    val speechAboveFloor = appSettings.speechAboveFloor.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), MicVadSensitivity.Default.speechAboveFloor,
    )
    val micVadSensitivity = appSettings.micVadSensitivity.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), MicVadSensitivity.Default,
    )
    val gpsEnabled = appSettings.gpsEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    val approachAlertsEnabled = appSettings.approachAlertsEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    val approachingStopAlertsEnabled = appSettings.approachingStopAlertsEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    val nearbyPoiAlertsEnabled = appSettings.nearbyPoiAlertsEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    val guideReadyNotificationsEnabled = appSettings.guideReadyNotificationsEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    val showMyLocationOnMap = appSettings.showMyLocationOnMap.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )
    // Lead times are in minutes: 15 before a stop and 30 before a point of interest, until stored
    // values arrive.
    val approachStopLeadMinutes = appSettings.approachStopLeadMinutes.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 15,
    )
    val poiLeadMinutes = appSettings.poiLeadMinutes.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 30,
    )
    val morningReminderEnabled = appSettings.morningReminderEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    val eveningReminderEnabled = appSettings.eveningReminderEnabled.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    /** Off by default. */
    val showDeleteAudioButton = appSettings.showDeleteAudioButton.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    /** Optional on-device log file; off by default. */
    val persistOnDeviceLogs = appSettings.persistOnDeviceLogs.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )
    /** Total bytes of retained on-device log files. */
    private val _persistLogBytes = MutableStateFlow(0L)
    // Starts at 0 bytes until a size is computed.
    val persistLogBytes = _persistLogBytes.asStateFlow()

    /** Tour sharing state for Settings; loaded at init. */
    private val _tourSharing = MutableStateFlow<TourSharingUi?>(null)
    // Null until the first sharing refresh completes.
    val tourSharing = _tourSharing.asStateFlow()

    /** Bottom Tour Stop bar state. */
    internal val _tourStopBar = MutableStateFlow<TourStopBarUi?>(null)
    val tourStopBar = _tourStopBar.asStateFlow()

    /** External nav app the Tour Stop bar launches; null until set. */
    internal val _preferredNavPackage = MutableStateFlow<String?>(null)
    // Written only by the init collector above.
    val preferredNavPackage = _preferredNavPackage.asStateFlow()

    /**
     * Keeps the preferred nav package in sync with the persisted setting for the
     * ViewModel's whole lifetime.
     */
    init {
        // Runs until `viewModelScope` is cancelled. The preferred package stays null until the
        // setting's first emission, so readers must handle null.
        viewModelScope.launch {
            appSettings.navPackageOnNavigate.collect { _preferredNavPackage.value = it.packageName }
        }
    }
    // Exposed as-is from `tourLocationShare`, not re-shared through `stateIn`.
    val shareMyTourLocation = tourLocationShare.sharingEnabled

    private val _initialReady = MutableStateFlow(false)
    val initialReady = _initialReady.asStateFlow()

    private val _voiceCatalogReady = MutableStateFlow(false)
    val voiceCatalogReady = _voiceCatalogReady.asStateFlow()

    private val _marketingOptIn = MutableStateFlow(false)
    val marketingOptIn = _marketingOptIn.asStateFlow()

    private val _productImprovementOptIn = MutableStateFlow(false)
    val productImprovementOptIn = _productImprovementOptIn.asStateFlow()

    private val _analyticsOptIn = MutableStateFlow(false)
    val analyticsOptIn = _analyticsOptIn.asStateFlow()

    // Starts true, unlike the other opt-ins, until profile preferences are loaded.
    private val _guideMayUseName = MutableStateFlow(true)
    val guideMayUseName = _guideMayUseName.asStateFlow()

    private val _profilePrefsBusy = MutableStateFlow(false)
    val profilePrefsBusy = _profilePrefsBusy.asStateFlow()

    /** Chat messages loaded initially. Default 40. */
    val chatInitialLimit = appSettings.chatInitialMessageLimit
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 40)

    /** Most recent on-device speech-presence result. */
    val lastSpeechPresence = speechPresenceAnalyzer.lastResult

    private val _canAccessDebugSettings = MutableStateFlow(false)
    val canAccessDebugSettings = _canAccessDebugSettings.asStateFlow()

    private val _debugAccessResolved = MutableStateFlow(false)
    val debugAccessResolved = _debugAccessResolved.asStateFlow()

    // Starts empty, so every voice pack has no entry until statuses are loaded.
    private val _voicePackStatuses = MutableStateFlow<Map<String, GuideEntitlementEntry>>(emptyMap())
    val voicePackStatuses = _voicePackStatuses.asStateFlow()

    /** Map cache inventory shown in Settings. */
    private val _mapCacheInventory = MutableStateFlow<MapCacheInventory?>(null)
    val mapCacheInventory = _mapCacheInventory.asStateFlow()

    /** Busy flag for the Settings map cache panel. */
    private val _mapCacheBusy = MutableStateFlow(false)
    val mapCacheBusy = _mapCacheBusy.asStateFlow()

    // Kotlin runs property initializers and init blocks in declaration order. Anything this block
    // calls synchronously can only rely on properties declared above it, not the busy flags and
    // message flow declared below.
    init {
        refreshTourSharing()
        refreshProfilePrefs()
        // One-shot load for the language stored at construction time. The collector below repeats
        // the same load on every later change, so both paths may set the ready flag for the same
        // language.
        viewModelScope.launch {
            val lang = appSettings.getGuideLanguage().code
            if (ttsVoiceRepository.loadCached(lang)) {
                // In this class the ready flag only ever goes from false to true. A later failed
                // load for another language leaves it true.
                _voiceCatalogReady.value = true
                rememberSelectedVoiceLabel()
            }
        }
        viewModelScope.launch {
            // The language, canned-intro download progress and voice list only act as triggers
            // here. Their values are discarded, and the cached catalog is reloaded for the current
            // language whenever any of them emits. `combine` emits nothing until all three flows
            // have emitted at least once, so the first load above does not wait on this.
            combine(
                appSettings.guideLanguage,
                cannedIntroSync.downloadProgress,
                ttsVoiceRepository.voices,
            ) { lang, progress, voices -> Triple(lang, progress, voices) }
                .collect { (lang, _, _) ->
                    if (ttsVoiceRepository.loadCached(lang.code)) {
                        _voiceCatalogReady.value = true
                        rememberSelectedVoiceLabel()
                    }
                }
        }
    }

    private val _voicePreviewBusy = MutableStateFlow(false)
    val voicePreviewBusy = _voicePreviewBusy.asStateFlow()

    private val _voiceSelectionBusy = MutableStateFlow(false)
    val voiceSelectionBusy = _voiceSelectionBusy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    /** True while an update check is in flight. */
    private val _updateCheckBusy = MutableStateFlow(false)
    val updateCheckBusy = _updateCheckBusy.asStateFlow()

}
