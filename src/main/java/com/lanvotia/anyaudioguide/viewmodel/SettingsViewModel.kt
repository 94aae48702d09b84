/*
 * Backs the settings screens by turning persisted settings, auth state, voice catalogue, trip
 * sharing, map cache and debug-log data into StateFlows, and by writing user changes back through
 * the injected repositories inside viewModelScope coroutines. Profile opt-ins are updated
 * optimistically: the local flow changes first, and a failed server patch restores the previous
 * value and shows a message. Voice selection and catalogue refresh share an epoch counter, so the
 * result of an older selection cannot overwrite a newer one. A language change takes two steps:
 * selectLanguage prepares the pack and stages a pending language, then confirmApplyPendingLanguage
 * or dismissPackReadyDialog finishes it. Debug actions do nothing unless refreshProfilePrefs has
 * found staff access. Every user-facing outcome goes to the single message flow, which the screen
 * clears with clearMessage.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.AppBuildInfo
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.AudioIoRouter
import com.lanvotia.anyaudioguide.audio.AudioIoSnapshot
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.CannedIntroScripts
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.SpotifyRemoteController
import com.lanvotia.anyaudioguide.audio.TtsVoiceOption
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AppRoles
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.OneTimePromptReset
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.data.profile.PatchMeRequest
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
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
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog
import com.lanvotia.anyaudioguide.logging.PersistOnDeviceLogsPolicy
import com.lanvotia.anyaudioguide.map.MapCacheFreshness
import com.lanvotia.anyaudioguide.map.MapCacheInventory
import com.lanvotia.anyaudioguide.map.MapCacheSnapshot
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Holds the settings, account, voice, audio, map and debug state exposed to the settings screens.
/** Settings screen: audio language, TTS voice, guide/autoplay/playback preferences, and account. */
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
    // The fixed list of guide languages the picker offers; it is a plain value, not a flow.
    val languageOptions = GuideLanguages.all

    // Passed through unchanged from the language pack coordinator, so the screen can show pack
    // progress while selectLanguage waits on that coordinator.
    val packProgress = languagePackCoordinator.progress

    lateinit var uiState: StateFlow<SettingsUiState>
        private set

    // Owned by the update coordinator; checkForAppUpdate and onAppUpdatePrimary are the only calls
    // in this class that drive it.
    val appUpdateState = appUpdateCoordinator.uiState

    // Set by selectLanguage as soon as pack preparation starts. It is cleared when preparation
    // fails, when the change is confirmed, or when the dialog is dismissed.
    private val _pendingLanguage = MutableStateFlow<GuideLanguage?>(null)

    val pendingLanguage = _pendingLanguage.asStateFlow()

    // Becomes true only after the coordinator reports the pending language's pack ready.
    // selectLanguage uses it to ignore a repeat tap on the same pending language.
    private val _showPackReadyDialog = MutableStateFlow(false)

    val showPackReadyDialog = _showPackReadyDialog.asStateFlow()

    // True only while selectLanguage is suspended on the pack-readiness call.
    private val _languageBusy = MutableStateFlow(false)

    val languageBusy = _languageBusy.asStateFlow()

    // Read once from the build info when the view model is created.
    val appVersion: String = AppBuildInfo.settingsLabel

    // The repository's live list. refreshVoicePackStatuses reads its current value and builds one
    // status per entry.
    val voiceOptions: StateFlow<List<TtsVoiceOption>> = ttsVoiceRepository.voices

    // A constant true; nothing in this class changes it.
    val usesServerApi: Boolean = true

    // WhileSubscribed(5000) keeps the upstream collection running for 5 seconds after the last
    // collector leaves, so a quick screen rebuild does not restart it. The value is null until the
    // repository first emits.
    val accountEmail = authRepository.accountEmail.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    // Starts false until the repository emits. refreshProfilePrefs, setTtsVoice and the other
    // checks inside methods read authRepository.signedInCached instead of this flow.
    val signedIn = authRepository.isSignedIn.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false,
    )

    // Mirrors the realtime client's connection flag and starts false; internal, so code outside
    // the screen in the same module can read it.
    internal val realtimeConnected = tripRealtime.connected.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // One busy flag shared by signIn, register, resetTourGraphics and clearBrowseDestinations, so
    // only one of these runs at a time. signOut does not check it.
    private val _accountBusy = MutableStateFlow(false)

    val accountBusy = _accountBusy.asStateFlow()

    // Like the settings flows below, this shows its third argument until the repository first
    // emits. selectLanguage compares against .value, which stays at the default while nothing
    // collects this flow.
    val guideLanguage = appSettings.guideLanguage.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), GuideLanguages.DEFAULT,
    )

    // Written only through setGuideStyle, which stores the whole prefs object at once.
    val guideStyle = appSettings.guideStyle.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), GuideStylePrefs.DEFAULT,
    )

    // 1f is normal speed. setPlaybackSpeed skips the write while host controls are locked.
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

    // Read here for display and checked directly by setPlaybackSpeed and setTtsVoice before they
    // write.
    val hostControlsLocked = tourPlaybackSync.hostControlsLocked

    // The initial voice id is shown only until the stored voice arrives.
    // confirmApplyPendingLanguage reads .value, so before the first emission it would see this
    // initial id.
    val ttsVoice = appSettings.ttsVoice.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), "onyx",
    )

    // Written by rememberSelectedVoiceLabel and by setTtsVoice; starts empty.
    val ttsVoiceLabel = appSettings.ttsVoiceLabel.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), "",
    )

    val handsFreeDefault = appSettings.handsFreeDefault.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )

    // The default of 4000 ms is 4 seconds.
    val handsFreeSilenceMs = appSettings.handsFreeSilenceMs.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 4000L,
    )

    val handsFreePausesExternalMedia = appSettings.handsFreePausesExternalMedia.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )

    val handsFreeWakePhrase = appSettings.handsFreeWakePhrase.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )

    // Starts true until the stored value arrives; setSpotifyLinked writes through
    // SpotifyLinkCoroutine rather than directly.
    val spotifyLinked = appSettings.spotifyLinked.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), true,
    )

    // Comes from the audio router rather than the settings store; AudioIoSnapshot() is the
    // placeholder until the router emits.
    val audioIo = audioIoRouter.snapshot.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), AudioIoSnapshot(),
    )

    // Both thresholds start from the default sensitivity preset's numbers. Only a user with debug
    // access can change them, through setSpeechAboveAmbient and setSpeechAboveFloor.
    val speechAboveAmbient = appSettings.speechAboveAmbient.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), MicVadSensitivity.Default.speechAboveAmbient,
    )

    val speechAboveFloor = appSettings.speechAboveFloor.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), MicVadSensitivity.Default.speechAboveFloor,
    )

    // The preset level, set with setMicVadSensitivity. Unlike the two raw thresholds above,
    // changing it needs no debug access.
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

    // Lead time in minutes before a tour stop; defaults to 15.
    val approachStopLeadMinutes = appSettings.approachStopLeadMinutes.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 15,
    )

    // Lead time in minutes for nearby points of interest; defaults to 30.
    val poiLeadMinutes = appSettings.poiLeadMinutes.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 30,
    )

    // The morning and evening reminder setters also resync the reminder scheduler after writing.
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

    // Only refreshPersistLogBytes, setPersistOnDeviceLogs and clearOnDeviceLogs change the total;
    // the last sets it to 0 after a successful clear.
    val persistLogBytes = _persistLogBytes.asStateFlow()

    // Built by refreshTourSharing from the active trip. showInviteOnMap is true only when the
    // membership role equals "owner", ignoring case.
    data class TourSharingUi(
        val tripId: Long,
        val title: String,
        val isShared: Boolean,
        val showInviteOnMap: Boolean,
    )

    /** Tour sharing state for Settings; loaded at init. */
    private val _tourSharing = MutableStateFlow<TourSharingUi?>(null)

    // Null when there is no active trip.
    val tourSharing = _tourSharing.asStateFlow()

    /** Current trip’s stop-advance pref for Settings. */
    data class TourStopBarUi(
        val tripId: Long,
        val title: String,
        val showStopAdvanceBar: Boolean,
    )

    /** Bottom Tour Stop bar state. */
    internal val _tourStopBar = MutableStateFlow<TourStopBarUi?>(null)

    // setPreferredNavPackage takes its trip id from here before it looks up the active trip.
    val tourStopBar = _tourStopBar.asStateFlow()

    /** External nav app the Tour Stop bar launches; null until set. */
    internal val _preferredNavPackage = MutableStateFlow<String?>(null)

    // Holds one of the two package names setPreferredNavPackage accepts, or null.
    val preferredNavPackage = _preferredNavPackage.asStateFlow()

    // Owned by the location share component; setShareMyTourLocation reads it right after asking
    // for a change.
    val shareMyTourLocation = tourLocationShare.sharingEnabled

    // Set true at the end of every refreshTourSharing, including when there is no active trip;
    // nothing here sets it back to false.
    private val _initialReady = MutableStateFlow(false)

    val initialReady = _initialReady.asStateFlow()

    // Set true after a successful cached-catalogue load, or when the last first-load refresh
    // finishes. Nothing in this class sets it back to false.
    private val _voiceCatalogReady = MutableStateFlow(false)

    val voiceCatalogReady = _voiceCatalogReady.asStateFlow()

    // The opt-in flags start with these defaults and take the server's values once fetchMe
    // succeeds in refreshProfilePrefs.
    private val _marketingOptIn = MutableStateFlow(false)

    val marketingOptIn = _marketingOptIn.asStateFlow()

    private val _productImprovementOptIn = MutableStateFlow(false)

    val productImprovementOptIn = _productImprovementOptIn.asStateFlow()

    private val _analyticsOptIn = MutableStateFlow(false)

    val analyticsOptIn = _analyticsOptIn.asStateFlow()

    // Defaults to true, unlike the opt-ins above, until the profile fetch overrides it.
    private val _guideMayUseName = MutableStateFlow(true)

    val guideMayUseName = _guideMayUseName.asStateFlow()

    // While a profile patch is in flight, all four profile setters return at once and leave their
    // flags unchanged.
    private val _profilePrefsBusy = MutableStateFlow(false)

    val profilePrefsBusy = _profilePrefsBusy.asStateFlow()

    /** Chat messages loaded initially. Default 40. */
    val chatInitialLimit = appSettings.chatInitialMessageLimit
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 40)

    /** Most recent on-device speech-presence result. */
    val lastSpeechPresence = speechPresenceAnalyzer.lastResult

    // Set only by refreshProfilePrefs; every debug action checks it before doing anything.
    private val _canAccessDebugSettings = MutableStateFlow(false)

    val canAccessDebugSettings = _canAccessDebugSettings.asStateFlow()

    // Lets the screen tell "not staff" apart from "not yet known": false while refreshProfilePrefs
    // runs, true once it has decided.
    private val _debugAccessResolved = MutableStateFlow(false)

    val debugAccessResolved = _debugAccessResolved.asStateFlow()

    // Keyed by voice id. refreshVoicePackStatuses writes it, and it is internal so the status
    // collector can write it too.
    internal val _voicePackStatuses = MutableStateFlow<Map<String, VoicePackStatus>>(emptyMap())

    val voicePackStatuses = _voicePackStatuses.asStateFlow()

    /** Map cache inventory shown in Settings. */
    private val _mapCacheInventory = MutableStateFlow<MapCacheSnapshot?>(null)

    // Null until the first load, and null again after a failed load.
    val mapCacheInventory = _mapCacheInventory.asStateFlow()

    /** Busy flag for the Settings map cache panel. */
    private val _mapCacheBusy = MutableStateFlow(false)

    val mapCacheBusy = _mapCacheBusy.asStateFlow()

    // previewTtsVoice ignores calls while this is true, so only one preview is prepared at a time.
    private val _voicePreviewBusy = MutableStateFlow(false)

    /** Last synthesized preview file in the cache, removed when the next one is made. */
    private var lastPreviewFile: File? = null

    val voicePreviewBusy = _voicePreviewBusy.asStateFlow()

    // Set by setTtsVoice and cleared only by the selection that is still the newest.
    private val _voiceSelectionBusy = MutableStateFlow(false)

    val voiceSelectionBusy = _voiceSelectionBusy.asStateFlow()

    // A single slot: a new message replaces any unread one, and clearMessage empties it.
    private val _message = MutableStateFlow<String?>(null)

    val message = _message.asStateFlow()

    /** True while an update check is in flight. */
    private val _updateCheckBusy = MutableStateFlow(false)

    val updateCheckBusy = _updateCheckBusy.asStateFlow()

    // The trip id whose nav package was last loaded. 0 stands for no trip, so a refresh with no
    // active trip does not reload while this is still 0.
    private var navPackageLoadedForTrip = 0L

    // Counts first-load catalogue refreshes that are in flight; only when the count falls back to
    // zero is the catalogue marked ready.
    private var voiceCatalogLoads = 0

    // Increased by every setTtsVoice call. Coroutines take a snapshot and compare it later to find
    // out whether a newer selection has happened.
    private var voiceSelectionEpoch = 0

    // Starts true and always holds the inverse of _initialReady, because a collector runs for the
    // view model's lifetime. For example, when refreshTourSharing sets ready to true, this becomes
    // false.
    val isInitialLoading: StateFlow<Boolean> =
        MutableStateFlow(true).also { flow ->
            viewModelScope.launch {
                _initialReady.collect { flow.value = !it }
            }
        }

    /**
     * Keeps the preferred nav package in sync with the persisted setting for the
     * ViewModel's whole lifetime.
     */
    init {
        // Runs until `viewModelScope` is cancelled. The preferred package stays null until the
        // setting's first emission for the trip shown, so readers must handle null.
        viewModelScope.launch {
            appSettings.navPackageOnNavigate.collect(PreferredNavPackageCollector(this@SettingsViewModel))
        }
        // combine emits nothing until all three flows have emitted once, and after that it emits
        // on any change among them.
        viewModelScope.launch {
            // Each language, download progress or voice list change republishes the pack statuses.
            combine(
                appSettings.guideLanguage,
                cannedIntroSync.downloadProgress,
                ttsVoiceRepository.voices,
            ) { lang, progress, voices -> Triple(lang.code, progress, voices) }
                .collect(VoicePackStatusCollector(this@SettingsViewModel))
        }
    }

    // This block runs after the first init block and after every property above, since Kotlin runs
    // initializers and init blocks in declaration order. The coroutines it starts may still finish
    // in any order.
    init {
        refreshTourSharing()
        refreshProfilePrefs()
        // Reads the stored language directly rather than guideLanguage.value, which could still be
        // the default.
        viewModelScope.launch {
            val lang = appSettings.getGuideLanguage().code
            if (ttsVoiceRepository.loadCached(lang)) {
                _voiceCatalogReady.value = true
                rememberSelectedVoiceLabel()
            }
        }
        // Reloads the cached catalogue for the current language whenever the language, the
        // download progress or the voice list changes, and marks the catalogue ready if a cache
        // existed.
        viewModelScope.launch {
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

    /** Re-reads every catalogued voice's offline-pack status for the current guide language. */
    fun refreshVoicePackStatuses() {
        // The live download progress is read once, so statuses reflect progress at the moment of
        // the call rather than updating with it.
        viewModelScope.launch {
            val language = appSettings.getGuideLanguage().code
            val live = cannedIntroSync.downloadProgress.value
            // associate keeps the last entry when two options share an id.
            _voicePackStatuses.value = voiceOptions.value.associate { option ->
                val status = cannedIntroSync.localPackStatus(option.id, language)
                // A pack that is downloading right now reports its live progress.
                option.id to if (live != null && live.voiceId == option.id &&
                    live.languageCode.equals(language, ignoreCase = true)) {
                    // For example, if voice "a" is downloading for "de" with 3 of 10 files done
                    // and the language is "DE", voice "a" gets downloading=true, 3 and 10; every
                    // other voice keeps its stored status.
                    status.copy(downloading = true, downloadCompleted = live.completed, downloadTotal = live.total)
                } else status
            }
        }
    }

    /** Loads the cached voice catalogue for the current guide language. */
    fun loadCachedVoices() {
        // Unlike the init blocks and refreshVoiceCatalog, a successful load here does not set the
        // catalogue-ready flag.
        viewModelScope.launch {
            val lang = appSettings.getGuideLanguage().code
            val loaded = ttsVoiceRepository.loadCached(language = lang)
            if (loaded) {
                rememberSelectedVoiceLabel()
            }
        }
    }

    // Writes the label only when a voice is stored, the catalogue has a non-blank label for it,
    // and the stored voice is still the same after the lookup.
    private suspend fun rememberSelectedVoiceLabel() {
        val selectedId = appSettings.getTtsVoice() ?: return
        // A missing option or a missing label both become an empty string, so the next check
        // covers both.
        val label = ttsVoiceRepository.option(selectedId)?.label?.trim().orEmpty()
        if (label.isEmpty()) return
        // The selection may have changed while the label was looked up.
        if (appSettings.getTtsVoice() != selectedId) return
        appSettings.setTtsVoiceLabel(label)
    }

    // Shows cached voices first, then fetches the server's effective voice map, caches it, and
    // refreshes the catalogue for the language read at the start. The epoch snapshot keeps a
    // selection made during the fetch from being overwritten.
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
            // A refresh that starts after the catalogue is already ready neither counts nor
            // touches the guard.
            if (isFirstLoad) voiceCatalogLoads++
            val epochAtStart = voiceSelectionEpoch
            try {
                val requestedCode = appSettings.getGuideLanguage().code
                // Any fetch failure, like an empty map, becomes null, so nothing is cached in
                // either case.
                val effectiveMap = runCatching { ttsVoiceRepository.fetchEffective() }
                    .getOrNull()?.takeIf { it.isNotEmpty() }
                // Persist the effective map. If the user selected a voice mid-flight (epoch
                // changed), drop the requested language's entry so it doesn't overwrite that
                // selection in the cache.
                effectiveMap?.let { map ->
                    val cacheMap = if (epochAtStart == voiceSelectionEpoch) map
                        else map.filterNot { it.key.equals(requestedCode, ignoreCase = true) }
                    if (cacheMap.isNotEmpty()) appSettings.cacheServerVoices(cacheMap)
                }
                // Uses the language code read before the fetch, even if the stored language
                // changed in the meantime.
                ttsVoiceRepository.refresh(requestedCode)
                // Only remember the selected label if no user selection happened while fetching.
                if (epochAtStart == voiceSelectionEpoch) rememberSelectedVoiceLabel()
            } finally {
                // Clear the loading guard only when the last concurrent first load finishes.
                if (isFirstLoad) {
                    // For example, with two first loads in flight the count is 2; the first to
                    // finish drops it to 1 and the ready flag stays false, and the second drops it
                    // to 0 and sets it true.
                    voiceCatalogLoads--
                    if (voiceCatalogLoads <= 0) _voiceCatalogReady.value = true
                }
            }
        }
    }

 // Marks debug access unresolved, then fills the profile flags from the server. It also applies
 // two opt-ins to the client config, removes debug-only settings for non-staff, and reconciles the
 // on-device log setting with the log policy.
 fun refreshProfilePrefs() {
 viewModelScope.launch {
 // Hide debug settings until staff access is known.
 _debugAccessResolved.value = false
 // When signed out, the profile flags keep their current values, debug access is denied, and
 // access counts as resolved without any network call.
 if (!authRepository.signedInCached.value) {
 _canAccessDebugSettings.value = false
 _debugAccessResolved.value = true
 return@launch
 }
 runCatching { profileRepository.fetchMe() }
 .onSuccess { me ->
 _marketingOptIn.value = me.marketing_opt_in
 _productImprovementOptIn.value = me.product_improvement_opt_in
 clientConfig.applyProductImprovementOptIn(me.product_improvement_opt_in, "me")
 _analyticsOptIn.value = me.analytics_opt_in
 clientConfig.applyAnalyticsOptIn(me.analytics_opt_in, "me")
 _guideMayUseName.value = me.guide_may_use_name
 // Staff status depends on both the role and the admin flag.
 val staff = AppRoles.isStaff(me.role, me.is_admin)
 _canAccessDebugSettings.value = staff
 // A user who is not staff has the delete-audio button setting turned off. This reads the button
 // flow's current value, which is false until it has been collected.
 if (!staff && showDeleteAudioButton.value) {
 appSettings.setShowDeleteAudioButton(false)
 }
 // The saved value is compared with the text "true"; any other value, including none, counts as
 // off.
 val wantFile = appSettings.persistOnDeviceLogsSaved()
 val shouldFile = PersistOnDeviceLogsPolicy.enabled(staff, wantFile)
 // Writes only when the policy result differs from what is saved. For example, a user who is not
 // staff with "true" saved, and a policy that answers false, gets file logging disabled at once
 // and false saved.
 if (shouldFile != (wantFile == "true")) {
 onDeviceDebugLog.setEnabledImmediate(shouldFile)
 appSettings.setPersistOnDeviceLogs(shouldFile)
 }
 }
 .onFailure { _canAccessDebugSettings.value = false }
 // Runs after both the success and the failure paths, so the screen always leaves the unresolved
 // state.
 _debugAccessResolved.value = true
 }
 }

 // Updates the flag at once, then patches the profile. A failed patch restores the previous value
 // and shows the error.
 fun setMarketingOptIn(enabled: Boolean) {
 if (_profilePrefsBusy.value) return
 // Captured before the optimistic change so that a failure can restore it.
 val before = _marketingOptIn.value
 _marketingOptIn.value = enabled
 viewModelScope.launch {
 _profilePrefsBusy.value = true
 runCatching {
 profileRepository.patchMe(PatchMeRequest(marketing_opt_in = enabled))
 }.onFailure { e ->
 _marketingOptIn.value = before
 // The error text comes from the ApiException message, then from any exception message, then from
 // the generic could-not-save string.
 _message.value = (e as? ApiException)?.message
 ?: e.message
 ?: appContext.getString(R.string.msg_could_not_save)
 }
 _profilePrefsBusy.value = false
 }
 }

 // Same optimistic pattern as the marketing opt-in, but the client config is also updated: first
 // optimistically, again on success, and back to the old value on failure, each time with its own
 // source tag.
 fun setProductImprovementOptIn(enabled: Boolean) {
 if (_profilePrefsBusy.value) return
 val before = _productImprovementOptIn.value
 _productImprovementOptIn.value = enabled
 // Apply locally right away; the server update follows.
 clientConfig.applyProductImprovementOptIn(enabled, "settings_optimistic")
 viewModelScope.launch {
 _profilePrefsBusy.value = true
 runCatching {
 profileRepository.patchMe(PatchMeRequest(product_improvement_opt_in = enabled))
 }.onSuccess {
 // Applies the value again with the "settings" tag once the server has accepted it.
 clientConfig.applyProductImprovementOptIn(enabled, "settings")
 }.onFailure { e ->
 _productImprovementOptIn.value = before
 // Puts the client config back in step with the restored flag.
 clientConfig.applyProductImprovementOptIn(before, "settings_revert")
 _message.value = (e as? ApiException)?.message
 ?: e.message
 ?: appContext.getString(R.string.msg_could_not_save)
 }
 _profilePrefsBusy.value = false
 }
 }

    // Same pattern as the product-improvement opt-in, with the analytics setting on the client
    // config.
    fun setAnalyticsOptIn(enabled: Boolean) {
        if (_profilePrefsBusy.value) return
        val previous = _analyticsOptIn.value
        _analyticsOptIn.value = enabled
        clientConfig.applyAnalyticsOptIn(enabled, "settings_optimistic")
        viewModelScope.launch {
            _profilePrefsBusy.value = true
            val result =
                runCatching {
                    profileRepository.patchMe(PatchMeRequest(analytics_opt_in = enabled))
                }
            result
                .onSuccess { clientConfig.applyAnalyticsOptIn(enabled, "settings") }
                .onFailure {
                    _analyticsOptIn.value = previous
                    clientConfig.applyAnalyticsOptIn(previous, "settings_revert")
                    _message.value =
                        (it as? ApiException)?.message
                            ?: it.message
                            ?: appContext.getString(R.string.msg_could_not_save)
                }
            _profilePrefsBusy.value = false
        }
    }

    // Same optimistic pattern, but with no client config update; only the profile flag and the
    // server patch are involved.
    fun setGuideMayUseName(enabled: Boolean) {
        if (_profilePrefsBusy.value) return
        val previous = _guideMayUseName.value
        _guideMayUseName.value = enabled
        viewModelScope.launch {
            _profilePrefsBusy.value = true
            val result =
                runCatching {
                    profileRepository.patchMe(PatchMeRequest(guide_may_use_name = enabled))
                }
            result.onFailure {
                _guideMayUseName.value = previous
                _message.value =
                    (it as? ApiException)?.message
                        ?: it.message
                        ?: appContext.getString(R.string.msg_could_not_save)
            }
            _profilePrefsBusy.value = false
        }
    }

    // Reads the active trip once and builds the sharing and stop-bar states from that single
    // snapshot. It reloads the nav package only when the trip changed, then marks initial loading
    // done.
    fun refreshTourSharing() {
        viewModelScope.launch {
            val t = tripRepository.getActiveTrip()
            _tourSharing.value =
                t?.let {
                    TourSharingUi(
                        tripId = it.id,
                        title = it.title,
                        isShared = it.isShared,
                        showInviteOnMap = it.membershipRole.equals("owner", ignoreCase = true),
                    )
                }
            _tourStopBar.value =
                t?.let {
                    TourStopBarUi(
                        tripId = it.id,
                        title = it.title,
                        showStopAdvanceBar = it.showStopAdvanceBar,
                    )
                }
            // No active trip is treated as trip id 0.
            val tid = t?.id ?: 0L
            // For example, if trip 7 was loaded before and the active trip is still 7, nothing is
            // read. If there is now no trip, 0 differs from 7, so the package becomes null and 0
            // is remembered.
            if (tid != navPackageLoadedForTrip) {
                _preferredNavPackage.value =
                    if (tid > 0) appSettings.getPreferredNavPackage(tid) else null
                navPackageLoadedForTrip = tid
            }
            _initialReady.value = true
        }
    }

    // Saves the stop-bar choice for the active trip and refreshes in both outcomes, so after a
    // failure the UI shows the stored value again.
    fun setShowStopAdvanceBar(show: Boolean) {
        viewModelScope.launch {
            val trip = tripRepository.getActiveTrip()
                ?: run {
                    _message.value = appContext.getString(R.string.msg_open_tour_first)
                    return@launch
                }
            try {
                tripSync.setShowStopAdvanceBar(trip.id, show)
                _message.value = appContext.getString(
                    if (show) R.string.msg_stops_bar_on else R.string.msg_stops_bar_off
                )
                refreshTourSharing()
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_could_not_update_stops_bar)
                refreshTourSharing()
            }
        }
    }

    // Only the owner of the active trip can change sharing. Turning it on just marks the trip
    // shared. Turning it off stops sharing on the server, turns off persisted in-sync playback,
    // clears guests, and only then marks the trip unshared locally.
    fun setTourSharingEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val trip = tripRepository.getActiveTrip()
                ?: run {
                    _message.value = appContext.getString(R.string.msg_open_tour_first)
                    return@launch
                }
            if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
                _message.value = appContext.getString(R.string.msg_only_host_sharing)
                return@launch
            }
            try {
                if (enabled) {
                    tripRepository.setTripShared(trip.id, true)
                    _message.value = appContext.getString(R.string.msg_sharing_on)
                    refreshTourSharing()
                } else {
                    // If this call throws, none of the later steps run, the trip stays marked
                    // shared locally, and the catch shows the error.
                    tripSync.stopSharing(trip.id)
                    tourPlaybackSync.setInsyncEnabled(false, persist = true)
                    tourPlaybackSync.clearGuestsAfterStopSharing()
                    tripRepository.setTripShared(trip.id, false)
                    log.ui("settings_tour_sharing_off", "tripId=${trip.id}")
                    _message.value = appContext.getString(R.string.msg_sharing_off)
                    refreshTourSharing()
                }
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_could_not_update_sharing)
                refreshTourSharing()
            }
        }
    }

    // onReady is called only after an invite was created and the trip marked shared. On any
    // failure it is not called and a message is shown instead.
    fun shareInvite(onReady: (ShareInviteContent) -> Unit) {
        viewModelScope.launch {
            val trip = tripRepository.getActiveTrip()
                ?: run {
                    _message.value = appContext.getString(R.string.msg_open_tour_to_share)
                    return@launch
                }
            if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
                _message.value = appContext.getString(R.string.msg_only_owner_invite)
                return@launch
            }
            try {
                // The invite is created before the trip is marked shared, so a failed invite
                // leaves the sharing flag as it was.
                val invite = tripSync.createInvite(trip.id)
                tripRepository.setTripShared(trip.id, true)
                refreshTourSharing()

                // A missing or blank share URL from the server is replaced by one built from the
                // invite code.
                val shareUrl = invite.share_url?.takeIf { it.isNotBlank() }
                    ?: "https://invites.example/join/${invite.code}"
                // A missing or blank share text is replaced by a string resource with the URL
                // filled in.
                val shareText = invite.share_text?.takeIf { it.isNotBlank() }
                    ?: appContext.getString(R.string.msg_share_invite_text, shareUrl)

                onReady(ShareInviteContent(shareUrl = shareUrl, shareText = shareText))
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_could_not_create_invite)
            }
        }
    }

    /** Persisted per-trip Google Maps / Waze default (`com.google.android.apps.maps` / `com.waze`). */
    fun setPreferredNavPackage(pkg: String?) {
        // Does nothing if there is neither a stop-bar trip nor an active trip.
        viewModelScope.launch {
            val tripId =
                _tourStopBar.value?.tripId
                    ?: tripRepository.getActiveTrip()?.id
                    ?: return@launch
            // Only the two listed package names are kept; any other value, including null, clears
            // the stored choice.
            val toStore =
                when (pkg) {
                    "com.google.android.apps.maps", "com.waze" -> pkg
                    else -> null
                }
            // The value is saved first and only then published to the flow.
            appSettings.setPreferredNavPackage(tripId, toStore)
            _preferredNavPackage.value = toStore
        }
    }

    // The location share flag is read right after setSharing. If enabling left it false, the
    // location-required message is shown.
    fun setShareMyTourLocation(enabled: Boolean) {
        tourLocationShare.setSharing(enabled)
        if (enabled && !tourLocationShare.sharingEnabled.value) {
            _message.value = appContext.getString(R.string.msg_location_required_share)
        }
    }

    // Debug only. Deletes every stored conversation turn and reports either success or the error
    // message.
    fun clearLocalChatCache() {
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            runCatching { tripRepository.clearAllConversationTurns() }
                .onSuccess {
                    _message.value = appContext.getString(R.string.settings_debug_clear_chat_cache_done)
                    log.ui("debug_clear_chat_cache", "ok")
                }
                .onFailure {
                    _message.value = it.message
                    log.warn(AppLogger.Area.UI, "debug_clear_chat_cache_fail", it.message ?: "error")
                }
        }
    }

    // Debug only. Resets all one-time prompts through the reset component and reports the outcome.
    fun resetOneTimePrompts() {
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            runCatching { oneTimePromptReset.resetAll() }
                .onSuccess {
                    _message.value = appContext.getString(R.string.settings_debug_reset_prompts_done)
                    log.ui("debug_reset_prompts", "ok")
                }
                .onFailure {
                    _message.value = it.message
                    log.warn(AppLogger.Area.UI, "debug_reset_prompts_fail", it.message ?: "error")
                }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    // The busy flag is cleared in finally, so it resets even if the check throws.
    fun checkForAppUpdate() {
        viewModelScope.launch {
            _updateCheckBusy.value = true
            try {
                appUpdateCoordinator.checkForUpdate(true)
            } finally {
                _updateCheckBusy.value = false
            }
        }
    }

    fun onAppUpdatePrimary() {
        viewModelScope.launch {
            appUpdateCoordinator.onPrimaryAction()
        }
    }

    fun showValidationMessage(text: String) {
        _message.value = text
    }

    // Ignores a tap on the current language when nothing is pending, and a repeat tap on the
    // pending language once its dialog is shown. For example, with "en" current and nothing
    // pending, choosing "en" does nothing.
    fun selectLanguage(language: GuideLanguage) {
        if (language.code == guideLanguage.value.code && _pendingLanguage.value == null) return
        if (_pendingLanguage.value?.code == language.code && _showPackReadyDialog.value) return
        viewModelScope.launch {
            _pendingLanguage.value = language
            _showPackReadyDialog.value = false
            _languageBusy.value = true
            // Suspends until the coordinator reports whether the language's pack is ready.
            val ready = languagePackCoordinator.ensureSherpaReady(language.code)
            _languageBusy.value = false
            if (ready) {
                _showPackReadyDialog.value = true
                // Started as its own coroutine in viewModelScope, so the outer coroutine finishes
                // without waiting for it.
                viewModelScope.launch {
                    LanguageSelectionCoroutine(this@SettingsViewModel, language)(this)
                }
            } else {
                // A pack that is not ready drops the pending language, so the user can choose
                // again.
                _message.value = appContext.getString(R.string.settings_language_failed)
                _pendingLanguage.value = null
            }
        }
    }

    // Does nothing without a pending language. Otherwise it saves the voice for users with debug
    // access, then stores the language, applies the locale, patches the profile, clears the
    // pending state and refreshes pack statuses.
    fun confirmApplyPendingLanguage() {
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
                    // Returning here leaves the language unapplied and keeps the dialog and
                    // pending language, so the user can try again.
                    return@launch
                }
                // Cannot throw, because the failure case has already returned.
                val saved = voiceResult.getOrThrow()
                appSettings.cacheServerVoices(mapOf(pending.code to saved.voiceId))
            }
            // Switches to language-scoped voices before the new language code is stored.
            appSettings.enableLanguageScopedTtsVoice()
            appSettings.setGuideLanguageCode(pending.code)
            AppLocaleController.apply(pending.code)
            // A failed profile patch is ignored; the language still applies locally.
            runCatching {
                profileRepository.patchMe(PatchMeRequest(preferred_language = pending.code))
            }
            _showPackReadyDialog.value = false
            _pendingLanguage.value = null
            log.ui("settings_language_applied", pending.code)
            refreshVoicePackStatuses()
        }
    }

    // Drops the pending language and applies the app locale for the stored guide language again.
    fun dismissPackReadyDialog() {
        viewModelScope.launch {
            _showPackReadyDialog.value = false
            _pendingLanguage.value = null
            val current = appSettings.getGuideLanguage()
            AppLocaleController.apply(current.code)
        }
    }

    // Kept as an alias; a language change always goes through the pack-readiness flow.
    fun setGuideLanguage(language: GuideLanguage) {
        selectLanguage(language)
    }

    fun setGuideStyle(style: GuideStylePrefs) {
        viewModelScope.launch {
            appSettings.setGuideStyle(style)
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        // Playback speed changes are ignored while host controls are locked.
        if (tourPlaybackSync.hostControlsLocked.value) return
        viewModelScope.launch { appSettings.setPlaybackSpeed(speed) }
    }

    fun setGuideVolume(volume: Float) {
        viewModelScope.launch { appSettings.setGuideVolume(volume) }
    }

    fun setCueVolume(volume: Float) {
        viewModelScope.launch { appSettings.setCueVolume(volume) }
    }

    fun setUiScale(scale: Float) {
        viewModelScope.launch { appSettings.setUiScale(scale) }
    }

    // Ignored while host controls are locked or when the option is preview-only. Otherwise it
    // stores the voice locally, saves it on the server for signed-in users, prepares a preview
    // clip, and downloads voicings. A newer call cancels the effect of this one through the epoch.
    fun setTtsVoice(voice: String) {
        if (tourPlaybackSync.hostControlsLocked.value) return
        val option = ttsVoiceRepository.option(voice)
        if (option?.previewOnly == true) return

        viewModelScope.launch {
            // Snapshot the guide language before the network round trip.
            val lang = appSettings.getGuideLanguage().code
            // Each call takes the next epoch number; later checks compare this number with the
            // current one.
            val thisSelection = ++voiceSelectionEpoch
            val previousVoice = appSettings.getTtsVoice()
            val previousLabel = appSettings.getTtsVoiceLabel()
            _voiceSelectionBusy.value = true
            val savedId: String? =
                try {
                    // Stored locally before the server call so the UI shows the choice at once. A
                    // signed-out user keeps only this local choice, and returning inside try still
                    // runs the finally block.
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

                    // A newer selection has taken over, so this call stops without changing the
                    // stored voice again.
                    if (thisSelection != voiceSelectionEpoch) return@launch
                    // Stores the voice id the server returned, which may differ from the requested
                    // one. Its label comes from the catalogue, or else from the requested option.
                    appSettings.setTtsVoice(
                        saved.voiceId,
                        ttsVoiceRepository.option(saved.voiceId)?.label ?: option?.label,
                    )
                    // The returned flag tells whether the tour-language preview clip is ready.
                    val previewReady =
                        cannedIntroSync.ensureClip(
                            saved.voiceId,
                            "preview",
                            0,
                            CannedIntroScripts.previewText(appContext, lang),
                            languageCode = lang,
                        )
                    // For a non-English tour, fall back to an English preview when the
                    // tour-language clip isn't ready.
                    if (!previewReady && lang != "en") {
                        cannedIntroSync.ensureClip(
                            saved.voiceId,
                            "preview",
                            0,
                            CannedIntroScripts.previewText(appContext, "en"),
                            languageCode = "en",
                        )
                    }
                    saved.voiceId
                } finally {
                    // Only the newest selection clears the busy flag; an older one that finishes
                    // late leaves it alone.
                    if (thisSelection == voiceSelectionEpoch) {
                        _voiceSelectionBusy.value = false
                    }
                }
            // Cannot be null here, because each path in the try that yields no id returns from the
            // launch instead.
            val voiceId = savedId ?: return@launch
            if (thisSelection != voiceSelectionEpoch) return@launch
            // Download the tour-language voicing and an English fallback; an English tour
            // only needs one. Best-effort: failures are ignored.
            runCatching { cannedIntroSync.ensureVoice(voiceId, languageCode = lang) }
            if (lang != "en") {
                runCatching {
                    cannedIntroSync.ensureVoice(
                        voiceId,
                        languageCode = "en",
                    )
                }
            }
            // Only the newest selection refreshes pack statuses, so a stale call does not trigger
            // an extra refresh.
            if (thisSelection == voiceSelectionEpoch) {
                refreshVoicePackStatuses()
            }
        }
    }

    // Plays a canned preview clip for the voice, or synthesizes one into the cache when the player
    // raises an ApiException. Errors become messages, and the busy flag always resets.
    fun previewTtsVoice(voice: String) {
        if (_voicePreviewBusy.value) return
        viewModelScope.launch {
            _voicePreviewBusy.value = true
            try {
                // An option flagged previewOnly ends here without playing; the finally block still
                // clears the busy flag.
                ttsVoiceRepository.option(voice)?.takeIf { it.previewOnly }?.let {
                    return@launch
                }
                val previewPath = try {
                    cannedIntroPlayer.preparePreview(voice).audioFile.absolutePath
                } catch (e: ApiException) {
                    // No canned clip available: synthesize the preview text instead.
                    val language = appSettings.getGuideLanguage()
                    val playText = CannedIntroScripts.previewText(appContext, language.code)
                    // The name includes the current time in milliseconds, so each synthesized
                    // preview gets its own file.
                    val tmp = File(
                        appContext.cacheDir,
                        "tts-preview-${System.currentTimeMillis()}.mp3",
                    )
                    // Only synthesized files are tracked, so the previous one is deleted here;
                    // canned clip paths are never recorded.
                    lastPreviewFile?.delete()
                    lastPreviewFile = tmp
                    guideApi.synthesizeSpeech(
                        text = playText,
                        outputFile = tmp,
                        voice = voice,
                        preview = true,
                    ).absolutePath
                }
                guideAudioPlayer.play(
                    previewPath,
                    appContext.getString(R.string.media_voice_preview),
                    voice,
                )
                log.ui("tts_voice_preview", "voice=$voice")
            } catch (e: ApiException) {
                _message.value =
                    e.message ?: appContext.getString(R.string.msg_could_not_preview_voice)
            } catch (e: Exception) {
                _message.value =
                    e.message ?: appContext.getString(R.string.msg_could_not_preview_voice)
            } finally {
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

    // ── Hands-Free pauses external media ───────────────────────────────────────
    fun setHandsFreePausesExternalMedia(enabled: Boolean) {
        viewModelScope.launch { appSettings.setHandsFreePausesExternalMedia(enabled) }
    }

    // ── Hands-Free wake phrase ──────────────────────────────────────────────
    fun setHandsFreeWakePhrase(enabled: Boolean) {
        viewModelScope.launch { appSettings.setHandsFreeWakePhrase(enabled) }
    }

    fun setSpotifyLinked(linked: Boolean) {
        // Unlike the other setters, this write goes through SpotifyLinkCoroutine, which gets
        // this whole view model rather than only the repository.
        viewModelScope.launch { SpotifyLinkCoroutine(linked, this@SettingsViewModel)(this) }
    }

    fun setPreferredAudioInput(key: String) {
        viewModelScope.launch { appSettings.setPreferredAudioInput(key) }
    }

    fun setPreferredAudioOutput(key: String) {
        viewModelScope.launch { appSettings.setPreferredAudioOutput(key) }
    }

    fun setMicVadSensitivity(level: MicVadSensitivity) {
        viewModelScope.launch { appSettings.setMicVadSensitivity(level) }
    }

    fun setSpeechAboveAmbient(value: Int) {
        if (!_canAccessDebugSettings.value) return  // no-op without debug-settings access
        viewModelScope.launch { appSettings.setSpeechAboveAmbient(value) }
    }

    fun setSpeechAboveFloor(value: Int) {
        if (!_canAccessDebugSettings.value) return  // no-op without debug-settings access
        viewModelScope.launch { appSettings.setSpeechAboveFloor(value) }
    }

    fun setGpsEnabled(enabled: Boolean) { viewModelScope.launch { appSettings.setGpsEnabled(enabled) } }

    fun setApproachAlertsEnabled(enabled: Boolean) { viewModelScope.launch { appSettings.setApproachAlertsEnabled(enabled) } }

    fun setApproachingStopAlertsEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setApproachingStopAlertsEnabled(enabled) }
    }

    fun setNearbyPoiAlertsEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setNearbyPoiAlertsEnabled(enabled) }
    }

    fun setGuideReadyNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch { appSettings.setGuideReadyNotificationsEnabled(enabled) }
    }

    fun setShowMyLocationOnMap(enabled: Boolean) {
        viewModelScope.launch { appSettings.setShowMyLocationOnMap(enabled) }
    }

    fun setApproachStopLeadMinutes(minutes: Int) {
        viewModelScope.launch { appSettings.setApproachStopLeadMinutes(minutes) }
    }

    fun setPoiLeadMinutes(minutes: Int) {
        viewModelScope.launch { appSettings.setPoiLeadMinutes(minutes) }
    }

    // The scheduler resync runs after the write completes, in the same coroutine.
    fun setMorningReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettings.setMorningReminderEnabled(enabled)
            tourReminderScheduler.syncFromSettings()
        }
    }

    fun setEveningReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettings.setEveningReminderEnabled(enabled)
            tourReminderScheduler.syncFromSettings()
        }
    }

    fun setShowDeleteAudioButton(show: Boolean) {
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            appSettings.setShowDeleteAudioButton(show)
            log.ui("debug_show_delete_audio", "show=$show")
        }
    }

    // Runs on the caller's thread rather than in a coroutine.
    fun refreshPersistLogBytes() {
        if (!_canAccessDebugSettings.value) return
        _persistLogBytes.value = onDeviceDebugLog.totalBytes()
    }

    // The logger switches before the setting is saved, and the byte total is read again
    // afterwards.
    fun setPersistOnDeviceLogs(enabled: Boolean) {
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            onDeviceDebugLog.setEnabledImmediate(enabled)
            appSettings.setPersistOnDeviceLogs(enabled)
            log.ui("debug_persist_log", "enabled=$enabled")
            _persistLogBytes.value = onDeviceDebugLog.totalBytes()
        }
    }

    // The byte total becomes 0 only when the clear succeeds; on failure it keeps its last value.
    fun clearOnDeviceLogs() {
        if (!_canAccessDebugSettings.value) return
        viewModelScope.launch {
            runCatching { onDeviceDebugLog.clear() }
                .onSuccess {
                    _persistLogBytes.value = 0L
                    _message.value = appContext.getString(R.string.settings_debug_persist_log_cleared)
                    log.ui("debug_persist_log_clear", "ok")
                }
                .onFailure { e ->
                    _message.value = e.message
                    log.warn(AppLogger.Area.UI, "debug_persist_log_clear_fail", e.message ?: "error")
                }
        }
    }

    /** Debug: detach all tour graphics. */
    fun resetTourGraphics() {
        // Shares the account busy flag, so it cannot run alongside sign-in, registration or the
        // browse clear.
        if (_accountBusy.value || !_canAccessDebugSettings.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                // The count of detached tours is formatted into the message and written to the
                // log.
                val n = graphicsRepository.detachAllTourGraphics()
                _message.value = appContext.getString(R.string.msg_tour_graphics_detached, n)
                log.ui("debug_reset_tour_graphics", "tours=$n")
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_tour_graphic_refresh_failed)
            } finally {
                _accountBusy.value = false
            }
        }
    }

    /**
     * Debug: clear the browse destinations on the server.
     */
    fun clearBrowseDestinations() {
        if (_accountBusy.value || !_canAccessDebugSettings.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                // Null means the clear failed. The count appears only in the log line, not in the
                // message.
                val n = destinationsRepository.clearServerBrowse()
                _message.value = if (n == null) {
                    appContext.getString(R.string.settings_debug_browse_failed)
                } else {
                    appContext.getString(R.string.settings_debug_browse_cleared)
                }
                // There is no catch, so an exception skips this log line; the finally block still
                // clears the busy flag.
                log.ui("debug_clear_browse", "cleared=${n ?: "fail"}")
            } finally {
                _accountBusy.value = false
            }
        }
    }

    // ──────────────── Sign in / register ────────────────
    /** Sign in with the given credentials. Surfaces errors in [message]. */
    fun signIn(email: String, password: String) {
        if (_accountBusy.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                authRepository.login(email, password)
                _message.value = appContext.getString(R.string.msg_signed_in)
                log.ui("server_sign_in", "ok")
            } catch (e: Exception) {
                // The raw exception message is mapped to a user-facing sign-in error.
                _message.value = AuthMessages.friendlySignInError(appContext, e.message)
            } finally {
                _accountBusy.value = false
            }
        }
    }

    /**
     * Create an account; surfaces the result / error in [message].
     */
    fun register(email: String, password: String, displayName: String) {
        if (_accountBusy.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                // A failed legal fetch is tolerated; the terms version then falls back to "1", as
                // it also does for a blank version.
                val legal = runCatching { authRepository.fetchLegal() }.getOrNull()
                val signals = createSignalsStore.signals()
                // Read the opt-in once so the acquisition data and analyticsOptIn come from the
                // same value.
                val analytics = _analyticsOptIn.value
                // Acquisition data for the registration, depending on the analytics opt-in.
                val attr = acquisitionStore.forRegistration(analytics)
                val result = authRepository.register(
                    email = email,
                    password = password,
                    displayName = displayName,
                    termsAccepted = true,
                    termsVersion = legal?.terms_version?.takeIf { it.isNotBlank() } ?: "1",
                    marketingOptIn = false,
                    productImprovementOptIn = false,
                    analyticsOptIn = analytics,
                    language = appSettings.getGuideLanguage().code,
                    installId = signals.installId,
                    androidId = signals.androidId,
                    integrityToken = "",
                    captchaToken = "",
                    acquisition = attr
                )
                // When the server asks for verification, the message includes the returned email;
                // otherwise it reports the account as created.
                _message.value = if (result.needsVerification)
                    appContext.getString(R.string.msg_check_email_verify, result.email)
                else appContext.getString(R.string.msg_account_created)
                log.ui("server_register", "ok")
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_register_failed)
            } finally {
                _accountBusy.value = false
            }
        }
    }

    // The reauth token is cleared before logout. There is no busy-flag check, so this can run
    // during other account actions.
    fun signOut() {
        viewModelScope.launch {
            accountRepository.clearReauthToken()
            authRepository.logout()
            _message.value = appContext.getString(R.string.msg_signed_out)
        }
    }

    // ──────────────── Map cache ────────────────
    /** Re-reads the map cache inventory; a failed load leaves no snapshot. */
    fun refreshMapCacheInventory() {
        // Any failure, not only an empty cache, leaves the snapshot null.
        viewModelScope.launch {
            _mapCacheInventory.value = runCatching {
                mapCacheInventoryService.load()
            }.getOrNull()
        }
    }

    /** Clears the map cache of all trips and reports the removed files and bytes. */
    fun clearAllMapCache() {
        // Errors are not caught here; the finally block still resets the busy flag.
        if (_mapCacheBusy.value) return
        viewModelScope.launch {
            _mapCacheBusy.value = true
            try {
                // The clear returns the number of removed files and the number of bytes they took.
                val (files, bytes) = mapCacheInventoryService.clearAll()
                _message.value = appContext.getString(
                    R.string.settings_map_cache_cleared,
                    files,
                    formatByteSize(bytes),
                )
                // The reload runs as its own coroutine, so the busy flag may clear before the new
                // inventory arrives.
                refreshMapCacheInventory()
            } finally {
                _mapCacheBusy.value = false
            }
        }
    }

    /** Clears the map cache of one trip only. */
    fun clearMapCacheForTrip(tripId: Long) {
        // Ids of 0 or below are ignored, as is any call while another cache action is running.
        if (_mapCacheBusy.value || tripId <= 0L) return
        viewModelScope.launch {
            _mapCacheBusy.value = true
            try {
                val bytes = mapCacheInventoryService.clearTrip(tripId)
                _message.value = appContext.getString(
                    R.string.settings_map_cache_trip_cleared,
                    formatByteSize(bytes),
                )
                refreshMapCacheInventory()
            } finally {
                _mapCacheBusy.value = false
            }
        }
    }

    /** Localized label for a cached-map row. */
    fun mapCacheFreshnessLabel(freshness: MapCacheFreshness): String = when (freshness) {
        // The when covers every freshness value; a new enum value would need a branch here,
        // because an expression when must be exhaustive.
        MapCacheFreshness.CURRENT ->
            appContext.getString(R.string.settings_map_cache_fresh)
        MapCacheFreshness.STALE ->
            appContext.getString(R.string.settings_map_cache_stale)
        MapCacheFreshness.PLAN_CHANGED ->
            appContext.getString(R.string.settings_map_cache_plan_changed)
    }

    // Uses 1024-based units with one decimal place. For example, 1023 gives "1023 B" and 1536
    // gives "1.5 KB". The number is formatted with the default locale, so the decimal separator
    // can be a comma.
    private fun formatByteSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }
}

/** Settings screen state; the screen reads the separate flows above. */
class SettingsUiState
