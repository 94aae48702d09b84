/*
 * Creates SettingsViewModel objects for Dagger from thirty providers, covering the application
 * Context, settings, auth, account and profile stores, trip and realtime clients, audio
 * components, remote repositories, and update, map cache, logging and prompt-reset helpers.
 * create() builds the factory from the providers, and get() reads each provider once per call and
 * passes the values to newInstance(). newInstance() forwards them unchanged to the
 * SettingsViewModel constructor. Only the provider references persist between calls; every get()
 * returns a new ViewModel, and the factory holds no other state.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.audio.AudioIoRouter;
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer;
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer;
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer;
import com.lanvotia.anyaudioguide.audio.SpotifyRemoteController;
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.local.OneTimePromptReset;
import com.lanvotia.anyaudioguide.data.profile.AccountRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare;
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync;
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient;
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync;
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository;
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository;
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository;
import com.lanvotia.anyaudioguide.data.remote.GuideApi;
import com.lanvotia.anyaudioguide.data.remote.TripSync;
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator;
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog;
import com.lanvotia.anyaudioguide.map.MapCacheInventory;
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Holds one provider per constructor argument of SettingsViewModel. The fields, the create()
 * parameters, the newInstance() parameters and the constructor call all use the same positional
 * order, and all four must change together when a dependency is added or removed.
 */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Its value becomes the first constructor argument, ahead of every repository.
   */
  private final Provider<Context> appContextProvider;

  /**
   * Like every provider below, it is only stored by the constructor and only queried inside get().
   * Building the factory therefore resolves no dependency; resolution happens once per get() call.
   */
  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<CreateSignalsStore> createSignalsStoreProvider;

  private final Provider<AcquisitionStore> acquisitionStoreProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  /**
   * SubscriptionViewModel_Factory also takes a ProfileRepository provider. Whether both factories
   * receive the same object depends on how ProfileRepository is bound, not on this class.
   */
  private final Provider<ProfileRepository> profileRepositoryProvider;

  /**
   * Field names do not always match their types. This one yields a TripRealtimeClient, and
   * clientConfigProvider, mapCacheInventoryServiceProvider and logProvider differ in the same way.
   * When editing, match fields by position and type, not by name.
   */
  private final Provider<TripRealtimeClient> tripRealtimeProvider;

  private final Provider<TourPlaybackSync> tourPlaybackSyncProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  /**
   * SafetyListViewModel_Factory also takes a TripSync provider. Whether the two get() calls yield
   * one shared TripSync depends on its binding, not on this factory.
   */
  private final Provider<TripSync> tripSyncProvider;

  private final Provider<TourLocationShare> tourLocationShareProvider;

  private final Provider<TourReminderScheduler> tourReminderSchedulerProvider;

  private final Provider<CannedIntroPlayer> cannedIntroPlayerProvider;

  private final Provider<CannedIntroSync> cannedIntroSyncProvider;

  private final Provider<GuideApi> guideApiProvider;

  private final Provider<TtsVoiceRepository> ttsVoiceRepositoryProvider;

  private final Provider<LanguagePackCoordinator> languagePackCoordinatorProvider;

  private final Provider<GuideAudioPlayer> guideAudioPlayerProvider;

  private final Provider<GraphicsRepository> graphicsRepositoryProvider;

  private final Provider<DestinationsRepository> destinationsRepositoryProvider;

  private final Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider;

  private final Provider<AudioIoRouter> audioIoRouterProvider;

  private final Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider;

  /**
   * Yields a ClientConfigRepository, even though the field name drops the word Repository.
   */
  private final Provider<ClientConfigRepository> clientConfigProvider;

  /**
   * Yields a MapCacheInventory; the "Service" in the field name does not appear in the type.
   */
  private final Provider<MapCacheInventory> mapCacheInventoryServiceProvider;

  private final Provider<OnDeviceDebugLog> onDeviceDebugLogProvider;

  private final Provider<SpotifyRemoteController> spotifyRemoteProvider;

  private final Provider<OneTimePromptReset> oneTimePromptResetProvider;

  /**
   * Yields an AppLogger and is the last provider queried in get(), so it is skipped whenever an
   * earlier provider throws.
   */
  private final Provider<AppLogger> logProvider;

  /**
   * Private, so instances come only from create(). It stores each reference without a null check,
   * so a null provider surfaces only as a NullPointerException when get() dereferences it.
   */
  private SettingsViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<CreateSignalsStore> createSignalsStoreProvider,
      Provider<AcquisitionStore> acquisitionStoreProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<TripRealtimeClient> tripRealtimeProvider,
      Provider<TourPlaybackSync> tourPlaybackSyncProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourLocationShare> tourLocationShareProvider,
      Provider<TourReminderScheduler> tourReminderSchedulerProvider,
      Provider<CannedIntroPlayer> cannedIntroPlayerProvider,
      Provider<CannedIntroSync> cannedIntroSyncProvider, Provider<GuideApi> guideApiProvider,
      Provider<TtsVoiceRepository> ttsVoiceRepositoryProvider,
      Provider<LanguagePackCoordinator> languagePackCoordinatorProvider,
      Provider<GuideAudioPlayer> guideAudioPlayerProvider,
      Provider<GraphicsRepository> graphicsRepositoryProvider,
      Provider<DestinationsRepository> destinationsRepositoryProvider,
      Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider,
      Provider<AudioIoRouter> audioIoRouterProvider,
      Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider,
      Provider<ClientConfigRepository> clientConfigProvider,
      Provider<MapCacheInventory> mapCacheInventoryServiceProvider,
      Provider<OnDeviceDebugLog> onDeviceDebugLogProvider,
      Provider<SpotifyRemoteController> spotifyRemoteProvider,
      Provider<OneTimePromptReset> oneTimePromptResetProvider, Provider<AppLogger> logProvider) {
    // Assignments follow the parameter order one for one. Every field is final, so the set of
    // providers is fixed for the factory's whole lifetime.
    this.appContextProvider = appContextProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.createSignalsStoreProvider = createSignalsStoreProvider;
    this.acquisitionStoreProvider = acquisitionStoreProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.tripRealtimeProvider = tripRealtimeProvider;
    this.tourPlaybackSyncProvider = tourPlaybackSyncProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.tripSyncProvider = tripSyncProvider;
    this.tourLocationShareProvider = tourLocationShareProvider;
    this.tourReminderSchedulerProvider = tourReminderSchedulerProvider;
    this.cannedIntroPlayerProvider = cannedIntroPlayerProvider;
    this.cannedIntroSyncProvider = cannedIntroSyncProvider;
    this.guideApiProvider = guideApiProvider;
    this.ttsVoiceRepositoryProvider = ttsVoiceRepositoryProvider;
    this.languagePackCoordinatorProvider = languagePackCoordinatorProvider;
    this.guideAudioPlayerProvider = guideAudioPlayerProvider;
    this.graphicsRepositoryProvider = graphicsRepositoryProvider;
    this.destinationsRepositoryProvider = destinationsRepositoryProvider;
    this.speechPresenceAnalyzerProvider = speechPresenceAnalyzerProvider;
    this.audioIoRouterProvider = audioIoRouterProvider;
    this.appUpdateCoordinatorProvider = appUpdateCoordinatorProvider;
    this.clientConfigProvider = clientConfigProvider;
    this.mapCacheInventoryServiceProvider = mapCacheInventoryServiceProvider;
    this.onDeviceDebugLogProvider = onDeviceDebugLogProvider;
    this.spotifyRemoteProvider = spotifyRemoteProvider;
    this.oneTimePromptResetProvider = oneTimePromptResetProvider;
    this.logProvider = logProvider;
  }

  /**
   * Builds one new SettingsViewModel per call by asking each of the thirty providers once. For
   * example, two calls make sixty provider calls and produce two separate ViewModel objects.
   */
  @Override
  public SettingsViewModel get() {
    // Arguments are evaluated left to right, so appContextProvider is queried first and
    // logProvider last. If, say, the fifth provider throws, the remaining twenty-five are never
    // called and no ViewModel is constructed.
    return newInstance(appContextProvider.get(), appSettingsProvider.get(), authRepositoryProvider.get(), createSignalsStoreProvider.get(), acquisitionStoreProvider.get(), accountRepositoryProvider.get(), profileRepositoryProvider.get(), tripRealtimeProvider.get(), tourPlaybackSyncProvider.get(), tripRepositoryProvider.get(), tripSyncProvider.get(), tourLocationShareProvider.get(), tourReminderSchedulerProvider.get(), cannedIntroPlayerProvider.get(), cannedIntroSyncProvider.get(), guideApiProvider.get(), ttsVoiceRepositoryProvider.get(), languagePackCoordinatorProvider.get(), guideAudioPlayerProvider.get(), graphicsRepositoryProvider.get(), destinationsRepositoryProvider.get(), speechPresenceAnalyzerProvider.get(), audioIoRouterProvider.get(), appUpdateCoordinatorProvider.get(), clientConfigProvider.get(), mapCacheInventoryServiceProvider.get(), onDeviceDebugLogProvider.get(), spotifyRemoteProvider.get(), oneTimePromptResetProvider.get(), logProvider.get());
  }

  /**
   * Static entry point that only wraps the thirty providers in a new factory. Calling it twice
   * gives two independent factories that share the same provider references.
   */
  public static SettingsViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<CreateSignalsStore> createSignalsStoreProvider,
      Provider<AcquisitionStore> acquisitionStoreProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<TripRealtimeClient> tripRealtimeProvider,
      Provider<TourPlaybackSync> tourPlaybackSyncProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourLocationShare> tourLocationShareProvider,
      Provider<TourReminderScheduler> tourReminderSchedulerProvider,
      Provider<CannedIntroPlayer> cannedIntroPlayerProvider,
      Provider<CannedIntroSync> cannedIntroSyncProvider, Provider<GuideApi> guideApiProvider,
      Provider<TtsVoiceRepository> ttsVoiceRepositoryProvider,
      Provider<LanguagePackCoordinator> languagePackCoordinatorProvider,
      Provider<GuideAudioPlayer> guideAudioPlayerProvider,
      Provider<GraphicsRepository> graphicsRepositoryProvider,
      Provider<DestinationsRepository> destinationsRepositoryProvider,
      Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider,
      Provider<AudioIoRouter> audioIoRouterProvider,
      Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider,
      Provider<ClientConfigRepository> clientConfigProvider,
      Provider<MapCacheInventory> mapCacheInventoryServiceProvider,
      Provider<OnDeviceDebugLog> onDeviceDebugLogProvider,
      Provider<SpotifyRemoteController> spotifyRemoteProvider,
      Provider<OneTimePromptReset> oneTimePromptResetProvider, Provider<AppLogger> logProvider) {
    // Every Provider here has a distinct type parameter, so two swapped arguments in this call
    // fail to compile rather than silently passing the wrong dependency.
    return new SettingsViewModel_Factory(appContextProvider, appSettingsProvider, authRepositoryProvider, createSignalsStoreProvider, acquisitionStoreProvider, accountRepositoryProvider, profileRepositoryProvider, tripRealtimeProvider, tourPlaybackSyncProvider, tripRepositoryProvider, tripSyncProvider, tourLocationShareProvider, tourReminderSchedulerProvider, cannedIntroPlayerProvider, cannedIntroSyncProvider, guideApiProvider, ttsVoiceRepositoryProvider, languagePackCoordinatorProvider, guideAudioPlayerProvider, graphicsRepositoryProvider, destinationsRepositoryProvider, speechPresenceAnalyzerProvider, audioIoRouterProvider, appUpdateCoordinatorProvider, clientConfigProvider, mapCacheInventoryServiceProvider, onDeviceDebugLogProvider, spotifyRemoteProvider, oneTimePromptResetProvider, logProvider);
  }

  /**
   * Builds a SettingsViewModel directly from already-resolved dependencies without touching any
   * provider. get() delegates here, and any caller must supply all thirty values in constructor
   * order.
   */
  public static SettingsViewModel newInstance(Context appContext, AppSettingsRepository appSettings,
      AuthRepository authRepository, CreateSignalsStore createSignalsStore,
      AcquisitionStore acquisitionStore, AccountRepository accountRepository,
      ProfileRepository profileRepository, TripRealtimeClient tripRealtime,
      TourPlaybackSync tourPlaybackSync, TripRepository tripRepository, TripSync tripSync,
      TourLocationShare tourLocationShare, TourReminderScheduler tourReminderScheduler,
      CannedIntroPlayer cannedIntroPlayer, CannedIntroSync cannedIntroSync, GuideApi guideApi,
      TtsVoiceRepository ttsVoiceRepository, LanguagePackCoordinator languagePackCoordinator,
      GuideAudioPlayer guideAudioPlayer, GraphicsRepository graphicsRepository,
      DestinationsRepository destinationsRepository, SpeechPresenceAnalyzer speechPresenceAnalyzer,
      AudioIoRouter audioIoRouter, AppUpdateCoordinator appUpdateCoordinator,
      ClientConfigRepository clientConfig, MapCacheInventory mapCacheInventoryService,
      OnDeviceDebugLog onDeviceDebugLog, SpotifyRemoteController spotifyRemote,
      OneTimePromptReset oneTimePromptReset, AppLogger log) {
    // Passes every argument straight through in the same order. Nothing is checked or transformed,
    // so whatever the caller hands in, null included, reaches the SettingsViewModel constructor
    // unchanged.
    return new SettingsViewModel(appContext, appSettings, authRepository, createSignalsStore, acquisitionStore, accountRepository, profileRepository, tripRealtime, tourPlaybackSync, tripRepository, tripSync, tourLocationShare, tourReminderScheduler, cannedIntroPlayer, cannedIntroSync, guideApi, ttsVoiceRepository, languagePackCoordinator, guideAudioPlayer, graphicsRepository, destinationsRepository, speechPresenceAnalyzer, audioIoRouter, appUpdateCoordinator, clientConfig, mapCacheInventoryService, onDeviceDebugLog, spotifyRemote, oneTimePromptReset, log);
  }
}
