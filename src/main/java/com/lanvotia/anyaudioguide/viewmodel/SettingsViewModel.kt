package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.BuildConfig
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
import com.lanvotia.anyaudioguide.data.remote.VoicePackStatus
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import com.lanvotia.anyaudioguide.map.MapCacheInventory
import com.lanvotia.anyaudioguide.map.MapCacheSnapshot
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// Holds the settings, account, voice, audio, map and debug state exposed to the settings screens.
class SettingsViewModel(app: Application) : ViewModel() {

    private val appContext: Context = app.applicationContext
    private val appSettings = AppSettingsRepository(app)
    private val authRepository = AuthRepository(app)

    private val createSignalsStore = CreateSignalsStore(app)
    private val acquisitionStore = AcquisitionStore(app)
    private val accountRepository = AccountRepository(app)
    private val profileRepository = ProfileRepository(app)
    private val tripRealtime = TripRealtimeClient(app)
    private val tourPlaybackSync = TourPlaybackSync(app)
    private val tripRepository = TripRepository(app)
    private val tripSync = TripSync(app)
    private val tourLocationShare = TourLocationShare(app)
    private val tourReminderScheduler = TourReminderScheduler(app)
    private val cannedIntroPlayer = CannedIntroPlayer(app)
    private val cannedIntroSync = CannedIntroSync(app)
    private val guideApi = GuideApi(app)
    private val ttsVoiceRepository = TtsVoiceRepository(app)
    private val languagePackCoordinator = LanguagePackCoordinator(app)
    private val guideAudioPlayer = GuideAudioPlayer(app)
    private val graphicsRepository = GraphicsRepository(app)
    private val destinationsRepository = DestinationsRepository(app)
    private val speechPresenceAnalyzer = SpeechPresenceAnalyzer(app)
    private val audioIoRouter = AudioIoRouter(appContext)
    private val appUpdateCoordinator = AppUpdateCoordinator()
    private val clientConfig = ClientConfigRepository(app)
    private val mapCacheInventoryService = MapCacheInventory(app)
    private val onDeviceDebugLog = OnDeviceDebugLog(app)
    private val spotifyRemote = SpotifyRemoteController(app)
    private val oneTimePromptReset = OneTimePromptReset(app)
    private val log = AppLogger.from(app)

    private val languageOptions = GuideLanguage.FALLBACK_LANGUAGES
    private val packProgress = languagePackCoordinator.progress
    private val appUpdateState = appUpdateCoordinator.state
    /**
     * Null means no language change is pending.
     */
    private val _pendingLanguage = MutableStateFlow<GuideLanguage?>(null)
    private val pendingLanguage: StateFlow<GuideLanguage?> = _pendingLanguage
    /**
     * Starts false, so the pack-ready dialog is not shown until something sets this to true.
     */
    private val _showPackReadyDialog = MutableStateFlow(false)
    private val showPackReadyDialog: StateFlow<Boolean> = _showPackReadyDialog
    /**
     * Starts true, unlike the other busy flags, so language controls read as busy until something
     * sets this to false.
     */
    private val _languageBusy = MutableStateFlow(true)
    private val languageBusy: StateFlow<Boolean> = _languageBusy
    private val appVersion: String = BuildConfig.VERSION_NAME
    private val voiceOptions = ttsVoiceRepository.voices
    /**
     * This is evaluated once at construction. Server labelling needs both the build flag and a
     * configured base URL. Changes to either during this view model's life are not picked up by
     * the label.
     */
    private val usesServerApi = BuildConfig.USE_SIMLI && guideApi.hasBaseUrl
    private val accountEmail = authRepository.email
    private val signedIn = authRepository.signedIn
    private val realtimeConnected = tripRealtime.connected
    private val _accountBusy = MutableStateFlow(false)
    private val accountBusy: StateFlow<Boolean> = _accountBusy

    /**
     * The settings flows from here on are passed straight through from the repository. Their
     * values and defaults are whatever the repository provides.
     */
    val guideLanguage: StateFlow<GuideLanguage?> = appSettings.guideLanguage
    val guideStyle: StateFlow<GuideStylePrefs> = appSettings.guideStyle
    val playbackSpeed: StateFlow<Float> = appSettings.playbackSpeed
    val guideVolume: StateFlow<Float> = appSettings.guideVolume
    val cueVolume: StateFlow<Float> = appSettings.cueVolume
    val uiScaleChoice: StateFlow<Float> = appSettings.uiScale
    val hostControlsLocked: StateFlow<Boolean> = appSettings.hostControlsLocked
    val ttsVoice: StateFlow<String?> = appSettings.ttsVoice
    /**
     * Assigned in init rather than inline because the combine reads voicePackStatuses, which is
     * initialised further down. Kotlin initialises properties in declaration order.
     */
    val ttsVoiceLabel: StateFlow<String>
    val handsFreeDefault: StateFlow<Boolean> = appSettings.handsFreeDefault
    val handsFreeSilenceMs: StateFlow<Long> = appSettings.handsFreeSilenceMs
    val handsFreePausesExternalMedia: StateFlow<Boolean> = appSettings.handsFreePausesExternalMedia
    val handsFreeWakePhrase: StateFlow<Boolean> = appSettings.handsFreeWakePhrase
    /**
     * A null, empty or whitespace-only token all count as unlinked. Eager sharing makes the value
     * start as false and stay current without subscribers.
     */
    val spotifyLinked: StateFlow<Boolean> = appSettings.spotifyAccessToken
        .map { !it.isNullOrBlank() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val audioIo: StateFlow<AudioIoSnapshot> = audioIoRouter.state
    val speechAboveAmbient: StateFlow<Int> = appSettings.speechAboveAmbient
    val speechAboveFloor: StateFlow<Int> = appSettings.speechAboveFloor
    val micVadSensitivity: StateFlow<MicVadSensitivity?> = appSettings.micVadSensitivity
    val gpsEnabled: StateFlow<Boolean> = appSettings.gpsEnabled
    val approachAlertsEnabled: StateFlow<Boolean> = appSettings.approachAlertsEnabled
    val approachingStopAlertsEnabled: StateFlow<Boolean> =
        appSettings.approachingStopAlertsEnabled
    val nearbyPoiAlertsEnabled: StateFlow<Boolean> = appSettings.nearbyPoiAlertsEnabled
    val guideReadyNotificationsEnabled: StateFlow<Boolean> =
        appSettings.guideReadyNotificationsEnabled
    val showMyLocationOnMap: StateFlow<Boolean> = appSettings.showMyLocationOnMap
    val approachStopLeadMinutes: StateFlow<Int> = appSettings.approachStopLeadMinutes
    val poiLeadMinutes: StateFlow<Int> = appSettings.poiLeadMinutes
    val morningReminderEnabled: StateFlow<Boolean> = appSettings.morningReminderEnabled
    val eveningReminderEnabled: StateFlow<Boolean> = appSettings.eveningReminderEnabled
    val showDeleteAudioButton: StateFlow<Boolean> = appSettings.showDeleteAudioButton
    val persistOnDeviceLogs: StateFlow<Boolean> = appSettings.persistOnDeviceLogs
    /**
     * Zero until a size is stored here, even if log files already exist on the device.
     */
    private val _persistLogBytes = MutableStateFlow(0L)
    private val persistLogBytes: StateFlow<Long> = _persistLogBytes
    private val _tourSharing = MutableStateFlow(TourSharingUi())
    private val tourSharing: StateFlow<TourSharingUi> = _tourSharing
    private val _tourStopBar = MutableStateFlow(TourStopBarUi())
    private val tourStopBar: StateFlow<TourStopBarUi> = _tourStopBar
    private val _preferredNavPackage = MutableStateFlow("")
    private val preferredNavPackage: StateFlow<String> = _preferredNavPackage
    val shareMyTourLocation: StateFlow<Boolean> = appSettings.shareMyTourLocation
    private val _initialReady = MutableStateFlow(false)
    private val initialReady: StateFlow<Boolean> = _initialReady
    private val _voiceCatalogReady = MutableStateFlow(false)
    private val voiceCatalogReady: StateFlow<Boolean> = _voiceCatalogReady
    private val _marketingOptIn = MutableStateFlow(false)
    private val marketingOptIn: StateFlow<Boolean> = _marketingOptIn
    /**
     * These opt-in flags start with fixed defaults (product improvement and name use on, marketing
     * and analytics off). Those values show until something else sets them.
     */
    private val _productImprovementOptIn = MutableStateFlow(true)
    private val productImprovementOptIn: StateFlow<Boolean> = _productImprovementOptIn
    private val _analyticsOptIn = MutableStateFlow(false)
    private val analyticsOptIn: StateFlow<Boolean> = _analyticsOptIn
    private val _guideMayUseName = MutableStateFlow(true)
    private val guideMayUseName: StateFlow<Boolean> = _guideMayUseName
    private val _profilePrefsBusy = MutableStateFlow(false)
    private val profilePrefsBusy: StateFlow<Boolean> = _profilePrefsBusy
    private val chatInitialLimit: StateFlow<Int?> = appSettings.chatInitialLimit
    val lastSpeechPresence: StateFlow<SpeechPresenceAnalyzer.Result?> = speechPresenceAnalyzer.lastResult
    private val _canAccessDebugSettings = MutableStateFlow(false)
    private val canAccessDebugSettings: StateFlow<Boolean> = _canAccessDebugSettings
    /**
     * Starts false, alongside access to debug settings, so debug access reads as unresolved and
     * not granted.
     */
    private val _debugAccessResolved = MutableStateFlow(false)
    private val debugAccessResolved: StateFlow<Boolean> = _debugAccessResolved
    /**
     * Keyed by voice id. An empty map makes every server neural voice outside server mode read
     * "(not installed)".
     */
    private val _voicePackStatuses = MutableStateFlow<Map<String, VoicePackStatus>>(emptyMap())
    private val voicePackStatuses: StateFlow<Map<String, VoicePackStatus>> = _voicePackStatuses
    /**
     * Starts as the empty snapshot, so the map cache section shows nothing until an inventory is
     * stored here.
     */
    private val _mapCacheInventory = MutableStateFlow(MapCacheSnapshot.EMPTY)
    private val mapCacheInventory: StateFlow<MapCacheSnapshot> = _mapCacheInventory
    private val _mapCacheBusy = MutableStateFlow(false)
    private val mapCacheBusy: StateFlow<Boolean> = _mapCacheBusy
    private val _voicePreviewBusy = MutableStateFlow(false)
    private val voicePreviewBusy: StateFlow<Boolean> = _voicePreviewBusy
    private val _voiceSelectionBusy = MutableStateFlow(false)
    private val voiceSelectionBusy: StateFlow<Boolean> = _voiceSelectionBusy
    /**
     * An empty string is the starting value of the message.
     */
    private val _message = MutableStateFlow("")
    private val message: StateFlow<String> = _message
    private val _updateCheckBusy = MutableStateFlow(false)
    private val updateCheckBusy: StateFlow<Boolean> = _updateCheckBusy

    /**
     * Zero is the starting value. Any real trip id will differ from it.
     */
    private var navPackageLoadedForTrip = 0L
    /**
     * Both counters start at zero and are only changed by code inside this class.
     */
    private var voiceCatalogLoads = 0
    private var voiceSelectionEpoch = 0

    init {
        // Built here because it depends on voicePackStatuses, which is declared after it.
        ttsVoiceLabel = combine(ttsVoice, voiceOptions, voicePackStatuses) { id, voices, packStates ->
            val option = voices.firstOrNull { it.id == id }
            // In server mode a neural voice counts as available when the option itself is
            // installable. The local pack statuses are ignored here, so a voice can read
            // "(server)" before any pack is downloaded.
            if (usesServerApi) {
                when {
                    // A null selected id, or an id missing from the current catalog, falls back to
                    // "System default". The same happens while the catalog is still empty.
                    option == null -> "System default"
                    // Voices other than server neural ones always show the bare short label,
                    // whatever their install state.
                    option.kind != TtsVoiceOption.KIND_SERVER_NEURAL -> option.shortLabel()
                    option.installable -> "${option.shortLabel()} (server)"
                    else -> "${option.shortLabel()} (not installed)"
                }
            } else {
                // A null option yields a null pack state. Otherwise the voice id is looked up in
                // the status map, which is keyed by the same id as the options.
                val packState = option?.id?.let(packStates::get)
                when {
                    option == null -> "System default"
                    option.kind != TtsVoiceOption.KIND_SERVER_NEURAL -> option.shortLabel()
                    // The comparison uses == true because a voice with no entry in the status map
                    // yields null. Until a status arrives, that voice reads "(not installed)".
                    packState?.installed == true -> "${option.shortLabel()} (server)"
                    else -> "${option.shortLabel()} (not installed)"
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, "System default")
    }
}
