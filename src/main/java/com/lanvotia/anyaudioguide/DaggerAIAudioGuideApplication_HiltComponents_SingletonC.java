/*
 * Builds and wires the app's object graph with Dagger and Hilt. A Builder takes the
 * ApplicationContextModule and creates SingletonCImpl, whose constructor only fills provider
 * fields; each object is first constructed when something calls get() on its provider. App-wide
 * objects come from one integer-keyed SwitchingProvider wrapped in DoubleCheck, so each is built
 * once and then shared, while ViewModels come from a second SwitchingProvider that makes a new
 * object on every call. Nested builder and impl pairs form a chain of child components
 * (activity-retained, activity, fragment, view, view-model, service) that reach shared objects
 * through SingletonCImpl. Members-injection methods fill fields of the Application, MainActivity,
 * three services and four broadcast receivers from the same providers, so all of them see
 * identical instances.
 */
package com.lanvotia.anyaudioguide;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.lanvotia.anyaudioguide.audio.AppAudioFocusController;
import com.lanvotia.anyaudioguide.audio.AudioIoRouter;
import com.lanvotia.anyaudioguide.audio.AudioRecorder;
import com.lanvotia.anyaudioguide.audio.BluetoothScoCapture;
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer;
import com.lanvotia.anyaudioguide.audio.ExternalMediaController;
import com.lanvotia.anyaudioguide.audio.ForegroundActivityHolder;
import com.lanvotia.anyaudioguide.audio.GpsAlertPlayer;
import com.lanvotia.anyaudioguide.audio.GuidePlaybackService;
import com.lanvotia.anyaudioguide.audio.GuidePlaybackService_MembersInjector;
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator;
import com.lanvotia.anyaudioguide.audio.HeadsetRecordController;
import com.lanvotia.anyaudioguide.audio.InlineAudioPlayer;
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue;
import com.lanvotia.anyaudioguide.audio.LiveSileroVadEngine;
import com.lanvotia.anyaudioguide.audio.RecordingDingPlayer;
import com.lanvotia.anyaudioguide.audio.SpeechAacEncoder;
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer;
import com.lanvotia.anyaudioguide.audio.SpotifyAuthBridge;
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt;
import com.lanvotia.anyaudioguide.audio.SpotifyRemoteController;
import com.lanvotia.anyaudioguide.audio.StageCuePlayer;
import com.lanvotia.anyaudioguide.audio.VoiceSessionController;
import com.lanvotia.anyaudioguide.audio.shortstt.AudioPcmDecoder;
import com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine;
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator;
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager;
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore;
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager;
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore;
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient;
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.PasskeyCredentialClient;
import com.lanvotia.anyaudioguide.data.auth.PasskeyRepository;
import com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient;
import com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient;
import com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient;
import com.lanvotia.anyaudioguide.data.billing.BillingRepository;
import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient;
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions;
import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands;
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession;
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink;
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink;
import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner;
import com.lanvotia.anyaudioguide.data.local.OneTimePromptReset;
import com.lanvotia.anyaudioguide.data.local.SampleTripLoader;
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao;
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao;
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao;
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao;
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao;
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao;
import com.lanvotia.anyaudioguide.data.local.dao.TripDao;
import com.lanvotia.anyaudioguide.data.profile.AccountRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository;
import com.lanvotia.anyaudioguide.data.realtime.HostTourAudioSync;
import com.lanvotia.anyaudioguide.data.realtime.RealtimeSession;
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync;
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare;
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync;
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient;
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp;
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync;
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository;
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository;
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository;
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor;
import com.lanvotia.anyaudioguide.data.remote.ServerGuideApi;
import com.lanvotia.anyaudioguide.data.remote.TourMapApi;
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync;
import com.lanvotia.anyaudioguide.data.remote.TripSync;
import com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository;
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader;
import com.lanvotia.anyaudioguide.data.repository.GuideRepository;
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.data.update.ApkPackageInstaller;
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator;
import com.lanvotia.anyaudioguide.data.update.AppUpdateDownloader;
import com.lanvotia.anyaudioguide.data.update.AppUpdateStore;
import com.lanvotia.anyaudioguide.data.update.PlayInAppUpdater;
import com.lanvotia.anyaudioguide.data.update.UpdateInstallReceiver;
import com.lanvotia.anyaudioguide.data.update.UpdateInstallReceiver_MembersInjector;
import com.lanvotia.anyaudioguide.di.AppModule_ProvideJsonFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideConversationPlaceMentionDaoFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideConversationTurnDaoFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideDatabaseFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideGuideDaoFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvidePlaceDaoFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideTransportLegDaoFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideTripAddressDaoFactory;
import com.lanvotia.anyaudioguide.di.DatabaseModule_ProvideTripDaoFactory;
import com.lanvotia.anyaudioguide.di.NetworkModule_ProvideHttpClientFactory;
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle;
import com.lanvotia.anyaudioguide.domain.usecase.BuildContextPacketUseCase;
import com.lanvotia.anyaudioguide.domain.usecase.GenerateGuideTurnUseCase;
import com.lanvotia.anyaudioguide.domain.usecase.GuideCallRetry;
import com.lanvotia.anyaudioguide.domain.usecase.PostGuideTurn;
import com.lanvotia.anyaudioguide.domain.usecase.RunInterviewTurnUseCase;
import com.lanvotia.anyaudioguide.guide.GuideClientActionExecutor;
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator;
import com.lanvotia.anyaudioguide.location.LocationTracker;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog;
import com.lanvotia.anyaudioguide.map.MapCacheInventory;
import com.lanvotia.anyaudioguide.map.MapTileCacheRegistry;
import com.lanvotia.anyaudioguide.map.TourRouteCache;
import com.lanvotia.anyaudioguide.notifications.BootCompletedReceiver;
import com.lanvotia.anyaudioguide.notifications.BootCompletedReceiver_MembersInjector;
import com.lanvotia.anyaudioguide.notifications.GuideNotifier;
import com.lanvotia.anyaudioguide.notifications.GuidePipelineKeepAlive;
import com.lanvotia.anyaudioguide.notifications.GuidePipelineService;
import com.lanvotia.anyaudioguide.notifications.GuidePipelineService_MembersInjector;
import com.lanvotia.anyaudioguide.notifications.GuideSessionActionReceiver;
import com.lanvotia.anyaudioguide.notifications.GuideSessionActionReceiver_MembersInjector;
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive;
import com.lanvotia.anyaudioguide.notifications.HandsFreeListeningService;
import com.lanvotia.anyaudioguide.notifications.HandsFreeListeningService_MembersInjector;
import com.lanvotia.anyaudioguide.notifications.TourReminderReceiver;
import com.lanvotia.anyaudioguide.notifications.TourReminderReceiver_MembersInjector;
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler;
import com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel;
import com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel_HiltModules;
import com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel;
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel;
import com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel;
import com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel;
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel;
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel;
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel;
import com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel;
import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel;
import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel;
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel;
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel;
import com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel;
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel;
import com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel;
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.ktor.client.HttpClient;

import java.util.Map;
import java.util.Set;

import kotlinx.serialization.json.Json;

/**
 * Holder for the static builder() entry point. The class itself carries no state: the private
 * constructor below means it is never instantiated, and the real component is the nested
 * SingletonCImpl returned by Builder.build().
 */
public final class DaggerAIAudioGuideApplication_HiltComponents_SingletonC {
  private DaggerAIAudioGuideApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a separate Builder, so calling build() on two builders yields two unrelated
   * singleton graphs, each with its own database, HTTP client and logger instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one required module before the singleton component is created; it is the only way
   * to reach SingletonCImpl, whose constructor is private.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule(...) is called; build() refuses to proceed while
     * it is null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws a NullPointerException right here on a null module, so a
     * missing context is reported at the setter rather than later inside some constructor.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Returns the abstract SingletonC type so callers depend only on the component interface; the
     * concrete SingletonCImpl and all its nested classes stay private to this file.
     */
    public AIAudioGuideApplication_HiltComponents.SingletonC build() {
      // Throws IllegalStateException if the module setter was never called, because every Context
      // and Application handed to constructors below is read from this module.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * The application-wide component: one Provider field per shared type, helper methods for
   * unscoped objects, member injectors for the Application and receivers, builders for child
   * components, and getters that expose selected singletons. Every child component holds a
   * reference back to this object and reads its provider fields directly.
   */
  private static final class SingletonCImpl extends AIAudioGuideApplication_HiltComponents.SingletonC {
    /**
     * The only source of Context and Application in the graph; every constructor that needs one
     * calls ApplicationContextModule_ProvideContextFactory.provideContext(...) or
     * provideApplication(...) on this field rather than storing its own copy.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self-reference passed to every SwitchingProvider and child builder, so their code can reach
     * provider fields as singletonCImpl.xProvider.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Built from a no-argument constructor (id 1). The same instance is handed to GuideNotifier,
     * MainActivity and GuideViewModel, so whatever state it keeps is visible to all three.
     */
    private Provider<TourEngageDeepLink> tourEngageDeepLinkProvider;

    /**
     * Id 0. GuideNotifier needs TourEngageDeepLink, so the first get() here also builds that
     * object if it does not exist yet.
     */
    private Provider<GuideNotifier> guideNotifierProvider;

    /**
     * Id 3. The settings repository is the most widely shared dependency after the logger;
     * OnDeviceDebugLog and therefore AppLogger depend on it, so it is built before any logging is
     * possible.
     */
    private Provider<AppSettingsRepository> appSettingsRepositoryProvider;

    /**
     * Id 5. Holds the single AppDatabase; each DAO helper below calls get() on this field, so all
     * DAOs come from the same database object.
     */
    private Provider<AppDatabase> provideDatabaseProvider;

    /**
     * Id 4. Its construction pulls in the database and seven DAOs through the helper methods, so
     * the first get() opens the database as a side effect.
     */
    private Provider<TripRepository> tripRepositoryProvider;

    private Provider<OnDeviceDebugLog> onDeviceDebugLogProvider;

    /**
     * Id 6. Passed to almost every constructor in the graph; building it first builds
     * OnDeviceDebugLog (id 7), which in turn needs AppSettingsRepository (id 3).
     */
    private Provider<AppLogger> appLoggerProvider;

    private Provider<TourReminderScheduler> tourReminderSchedulerProvider;

    /**
     * Id 11. A single Json instance shared by the HTTP client, the auth and sync repositories and
     * the caches, so serialization settings stay consistent across them.
     */
    private Provider<Json> provideJsonProvider;

    /**
     * Id 10. Built from the shared Json, so the HTTP client and the repositories that also receive
     * Json use one configuration.
     */
    private Provider<HttpClient> provideHttpClientProvider;

    private Provider<LocalAccountCacheCleaner> localAccountCacheCleanerProvider;

    private Provider<BiometricLoginManager> biometricLoginManagerProvider;

    /**
     * Id 9. Needs HttpClient, Json, LocalAccountCacheCleaner and BiometricLoginManager; most
     * remote repositories receive this instance, so it is usually among the first objects
     * constructed.
     */
    private Provider<AuthRepository> authRepositoryProvider;

    private Provider<TripRealtimeClient> tripRealtimeClientProvider;

    /**
     * Id 16. Wraps the shared HttpClient together with AuthRepository; most server-facing
     * repositories below take this rather than the raw client.
     */
    private Provider<AuthorizedHttp> authorizedHttpProvider;

    private Provider<ClientConfigRepository> clientConfigRepositoryProvider;

    private Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider;

    private Provider<LocationTracker> locationTrackerProvider;

    private Provider<TourLocationShare> tourLocationShareProvider;

    /**
     * Id 8. Constructing it also builds TripRealtimeClient, ClientConfigRepository,
     * HandsFreeKeepAlive and TourLocationShare, so injecting the Application pulls a large part of
     * the realtime stack into existence.
     */
    private Provider<RealtimeSession> realtimeSessionProvider;

    private Provider<AccountRepository> accountRepositoryProvider;

    private Provider<ShortSttPackManager> shortSttPackManagerProvider;

    private Provider<AudioPcmDecoder> audioPcmDecoderProvider;

    private Provider<SherpaShortSttEngine> sherpaShortSttEngineProvider;

    private Provider<CannedIntroSync> cannedIntroSyncProvider;

    private Provider<TtsVoiceRepository> ttsVoiceRepositoryProvider;

    private Provider<LanguagePackCoordinator> languagePackCoordinatorProvider;

    private Provider<AppUpdateDownloader> appUpdateDownloaderProvider;

    private Provider<AppUpdateStore> appUpdateStoreProvider;

    private Provider<ApkPackageInstaller> apkPackageInstallerProvider;

    /**
     * Id 32, built with no arguments. MainActivity, the in-app updater (id 31) and the remote
     * controller (id 42) all receive this one instance.
     */
    private Provider<ForegroundActivityHolder> foregroundActivityHolderProvider;

    private Provider<HeadsetRecordController> headsetRecordControllerProvider;

    private Provider<CannedIntroPlayer> cannedIntroPlayerProvider;

    private Provider<NetworkMonitor> networkMonitorProvider;

    private Provider<AppAudioFocusController> appAudioFocusControllerProvider;

    private Provider<AudioIoRouter> audioIoRouterProvider;

    private Provider<BluetoothScoCapture> bluetoothScoCaptureProvider;

    private Provider<SpotifyAuthBridge> spotifyAuthBridgeProvider;

    private Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider;

    private Provider<SpotifyRemoteController> spotifyRemoteControllerProvider;

    private Provider<ExternalMediaController> externalMediaControllerProvider;

    private Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider;

    /**
     * Id 33. One player instance is shared by MainActivity, GuidePlaybackService, several
     * ViewModels and repositories, so its playback state is global to the app process.
     */
    private Provider<InlineAudioPlayer> inlineAudioPlayerProvider;

    private Provider<InterviewAudioQueue> interviewAudioQueueProvider;

    private Provider<PlayInAppUpdater> playInAppUpdaterProvider;

    private Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider;

    private Provider<BillingRepository> billingRepositoryProvider;

    private Provider<ProfileRepository> profileRepositoryProvider;

    private Provider<PlayBillingClient> playBillingClientProvider;

    private Provider<AcquisitionStore> acquisitionStoreProvider;

    private Provider<GuideSessionRemoteCommands> guideSessionRemoteCommandsProvider;

    private Provider<DestinationsRepository> destinationsRepositoryProvider;

    private Provider<TripSync> tripSyncProvider;

    private Provider<GraphicsRepository> graphicsRepositoryProvider;

    private Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider;

    private Provider<GuideNotificationActions> guideNotificationActionsProvider;

    private Provider<AuthDeepLink> authDeepLinkProvider;

    private Provider<PasskeyCredentialClient> passkeyCredentialClientProvider;

    private Provider<PasskeyRepository> passkeyRepositoryProvider;

    private Provider<GoogleIdTokenClient> googleIdTokenClientProvider;

    private Provider<AppleIdTokenClient> appleIdTokenClientProvider;

    private Provider<FacebookTokenClient> facebookTokenClientProvider;

    private Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider;

    private Provider<CreateSignalsStore> createSignalsStoreProvider;

    private Provider<PlayIntegrityClient> playIntegrityClientProvider;

    private Provider<SignupCaptchaClient> signupCaptchaClientProvider;

    private Provider<VerifyWaitClient> verifyWaitClientProvider;

    private Provider<ServerGuideApi> serverGuideApiProvider;

    private Provider<SpeechAacEncoder> speechAacEncoderProvider;

    private Provider<TripMessageSync> tripMessageSyncProvider;

    private Provider<GuideClientActionExecutor> guideClientActionExecutorProvider;

    private Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider;

    private Provider<ShortSttCoordinator> shortSttCoordinatorProvider;

    private Provider<StageCuePlayer> stageCuePlayerProvider;

    private Provider<GuidePipelineKeepAlive> guidePipelineKeepAliveProvider;

    private Provider<RecordingDingPlayer> recordingDingPlayerProvider;

    private Provider<LiveSileroVadEngine> liveSileroVadEngineProvider;

    private Provider<AudioRecorder> audioRecorderProvider;

    /**
     * Id 76. Wraps the single AudioRecorder (id 77); CreateTourViewModel, GuideViewModel,
     * InterviewRepository and GuideRepository all share it.
     */
    private Provider<VoiceSessionController> voiceSessionControllerProvider;

    private Provider<VoiceClipUploader> voiceClipUploaderProvider;

    private Provider<InterviewRepository> interviewRepositoryProvider;

    private Provider<TourMapApi> tourMapApiProvider;

    private Provider<InterviewForegroundSession> interviewForegroundSessionProvider;

    private Provider<GuideSoundCycle> guideSoundCycleProvider;

    /**
     * Id 84. Its construction calls generateGuideTurnUseCase() and guideCallRetry(), which create
     * fresh unscoped objects rather than cached ones.
     */
    private Provider<GuideRepository> guideRepositoryProvider;

    private Provider<SampleTripLoader> sampleTripLoaderProvider;

    private Provider<GpsAlertPlayer> gpsAlertPlayerProvider;

    private Provider<TourPlaybackSync> tourPlaybackSyncProvider;

    private Provider<HostTourAudioSync> hostTourAudioSyncProvider;

    private Provider<ServerChapterAudioSync> serverChapterAudioSyncProvider;

    private Provider<UserSafetyRepository> userSafetyRepositoryProvider;

    private Provider<MapCacheInventory> mapCacheInventoryProvider;

    private Provider<TourRouteCache> tourRouteCacheProvider;

    private Provider<MapTileCacheRegistry> mapTileCacheRegistryProvider;

    private Provider<OneTimePromptReset> oneTimePromptResetProvider;

    /**
     * Runs the four initialize methods in order, and all four must complete before any provider's
     * get() is used, because each SwitchingProvider reads other provider fields at call time and a
     * field still null would cause a NullPointerException. No object is built here; construction
     * is deferred to the first get().
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // Assigns providers for ids 0 to 25, covering logging, settings, database, auth and realtime
      // bindings.
      initialize(applicationContextModuleParam);
      // Assigns ids 24 and 26 to 49: language packs, update handling, audio I/O and billing.
      initialize2(applicationContextModuleParam);
      // Assigns ids 50 to 75: remote commands, sign-in clients, guide API and speech helpers.
      initialize3(applicationContextModuleParam);
      // Assigns ids 67 and 76 to 94, finishing with the map caches and the prompt reset; after
      // this call every field is non-null.
      initialize4(applicationContextModuleParam);

    }

    /**
     * Unscoped: each call asks the cached AppDatabase for its DAO through the module's factory
     * method, so callers hold no DAO provider field. The database opens on the first DAO request
     * if it has not opened yet.
     */
    private TripDao tripDao() {
      return DatabaseModule_ProvideTripDaoFactory.provideTripDao(provideDatabaseProvider.get());
    }

    private PlaceDao placeDao() {
      return DatabaseModule_ProvidePlaceDaoFactory.providePlaceDao(provideDatabaseProvider.get());
    }

    private TripAddressDao tripAddressDao() {
      return DatabaseModule_ProvideTripAddressDaoFactory.provideTripAddressDao(provideDatabaseProvider.get());
    }

    private TransportLegDao transportLegDao() {
      return DatabaseModule_ProvideTransportLegDaoFactory.provideTransportLegDao(provideDatabaseProvider.get());
    }

    private ConversationTurnDao conversationTurnDao() {
      return DatabaseModule_ProvideConversationTurnDaoFactory.provideConversationTurnDao(provideDatabaseProvider.get());
    }

    private ConversationPlaceMentionDao conversationPlaceMentionDao() {
      return DatabaseModule_ProvideConversationPlaceMentionDaoFactory.provideConversationPlaceMentionDao(provideDatabaseProvider.get());
    }

    private GuideDao guideDao() {
      return DatabaseModule_ProvideGuideDaoFactory.provideGuideDao(provideDatabaseProvider.get());
    }

    /**
     * Unscoped and not cached: every call constructs a new GuideCallRetry from the app Context and
     * the shared AppLogger. PostGuideTurn and GuideRepository each obtain their own instance
     * through this method.
     */
    private GuideCallRetry guideCallRetry() {
      return new GuideCallRetry(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), appLoggerProvider.get());
    }

    /**
     * Builds a new PostGuideTurn per call around the shared ServerGuideApi and TripMessageSync,
     * plus a fresh GuideCallRetry from the helper above.
     */
    private PostGuideTurn postGuideTurn() {
      return new PostGuideTurn(serverGuideApiProvider.get(), guideCallRetry(), tripMessageSyncProvider.get());
    }

    /**
     * Each call yields a new RunInterviewTurnUseCase with its own PostGuideTurn and
     * GuideCallRetry; InterviewRepository (id 67) is its only caller here and, being cached, keeps
     * the first one.
     */
    private RunInterviewTurnUseCase runInterviewTurnUseCase() {
      return new RunInterviewTurnUseCase(postGuideTurn(), guideClientActionExecutorProvider.get());
    }

    /**
     * Combines three shared singletons into a new use-case object per call; only
     * generateGuideTurnUseCase() calls it.
     */
    private BuildContextPacketUseCase buildContextPacketUseCase() {
      return new BuildContextPacketUseCase(tripRepositoryProvider.get(), appSettingsRepositoryProvider.get(), locationTrackerProvider.get());
    }

    /**
     * Builds a new use case from eight dependencies, two of them (PostGuideTurn and
     * BuildContextPacketUseCase) freshly built. Worked trace: once GuideRepository and
     * InterviewRepository both exist, three separate GuideCallRetry objects are live, one inside
     * this use case's PostGuideTurn, one passed directly to GuideRepository, and one inside
     * InterviewRepository's RunInterviewTurnUseCase; all three share one AppLogger.
     */
    private GenerateGuideTurnUseCase generateGuideTurnUseCase() {
      return new GenerateGuideTurnUseCase(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), postGuideTurn(), tripRepositoryProvider.get(), tripSyncProvider.get(), buildContextPacketUseCase(), provideJsonProvider.get(), appLoggerProvider.get(), guideClientActionExecutorProvider.get());
    }

    /**
     * Each line wraps a SwitchingProvider in DoubleCheck, which memoizes the first get() result
     * and returns that same object on every later call from any thread. The integer passed in is
     * the case number the SwitchingProvider switches on, so it must match the type named in the
     * generic argument.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Ids need not follow field order: TourEngageDeepLink (id 1) is assigned before
      // GuideNotifier (id 0). Since nothing is built here, only the final state after all four
      // methods matters.
      this.tourEngageDeepLinkProvider = DoubleCheck.provider(new SwitchingProvider<TourEngageDeepLink>(singletonCImpl, 1));
      this.guideNotifierProvider = DoubleCheck.provider(new SwitchingProvider<GuideNotifier>(singletonCImpl, 0));
      this.appSettingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AppSettingsRepository>(singletonCImpl, 3));
      // Database (id 5) is assigned before TripRepository (id 4), but TripRepository would still
      // work if the lines were swapped, because the database is only requested when TripRepository
      // is first built.
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 5));
      this.tripRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TripRepository>(singletonCImpl, 4));
      this.onDeviceDebugLogProvider = DoubleCheck.provider(new SwitchingProvider<OnDeviceDebugLog>(singletonCImpl, 7));
      this.appLoggerProvider = DoubleCheck.provider(new SwitchingProvider<AppLogger>(singletonCImpl, 6));
      this.tourReminderSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<TourReminderScheduler>(singletonCImpl, 2));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 11));
      this.provideHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<HttpClient>(singletonCImpl, 10));
      this.localAccountCacheCleanerProvider = DoubleCheck.provider(new SwitchingProvider<LocalAccountCacheCleaner>(singletonCImpl, 12));
      this.biometricLoginManagerProvider = DoubleCheck.provider(new SwitchingProvider<BiometricLoginManager>(singletonCImpl, 13));
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 9));
      this.tripRealtimeClientProvider = DoubleCheck.provider(new SwitchingProvider<TripRealtimeClient>(singletonCImpl, 14));
      this.authorizedHttpProvider = DoubleCheck.provider(new SwitchingProvider<AuthorizedHttp>(singletonCImpl, 16));
      this.clientConfigRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ClientConfigRepository>(singletonCImpl, 15));
      this.handsFreeKeepAliveProvider = DoubleCheck.provider(new SwitchingProvider<HandsFreeKeepAlive>(singletonCImpl, 17));
      this.locationTrackerProvider = DoubleCheck.provider(new SwitchingProvider<LocationTracker>(singletonCImpl, 19));
      this.tourLocationShareProvider = DoubleCheck.provider(new SwitchingProvider<TourLocationShare>(singletonCImpl, 18));
      this.realtimeSessionProvider = DoubleCheck.provider(new SwitchingProvider<RealtimeSession>(singletonCImpl, 8));
      this.accountRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AccountRepository>(singletonCImpl, 20));
      this.shortSttPackManagerProvider = DoubleCheck.provider(new SwitchingProvider<ShortSttPackManager>(singletonCImpl, 21));
      this.audioPcmDecoderProvider = DoubleCheck.provider(new SwitchingProvider<AudioPcmDecoder>(singletonCImpl, 23));
      this.sherpaShortSttEngineProvider = DoubleCheck.provider(new SwitchingProvider<SherpaShortSttEngine>(singletonCImpl, 22));
      this.cannedIntroSyncProvider = DoubleCheck.provider(new SwitchingProvider<CannedIntroSync>(singletonCImpl, 25));
    }

    /**
     * Continues the same pattern. The billing client (id 46) uses BillingRepository (id 47) and
     * ProfileRepository (id 48), which are assigned just above it.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.ttsVoiceRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TtsVoiceRepository>(singletonCImpl, 26));
      this.languagePackCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<LanguagePackCoordinator>(singletonCImpl, 24));
      this.appUpdateDownloaderProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateDownloader>(singletonCImpl, 28));
      this.appUpdateStoreProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateStore>(singletonCImpl, 29));
      this.apkPackageInstallerProvider = DoubleCheck.provider(new SwitchingProvider<ApkPackageInstaller>(singletonCImpl, 30));
      this.foregroundActivityHolderProvider = DoubleCheck.provider(new SwitchingProvider<ForegroundActivityHolder>(singletonCImpl, 32));
      this.headsetRecordControllerProvider = DoubleCheck.provider(new SwitchingProvider<HeadsetRecordController>(singletonCImpl, 34));
      this.cannedIntroPlayerProvider = DoubleCheck.provider(new SwitchingProvider<CannedIntroPlayer>(singletonCImpl, 35));
      this.networkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkMonitor>(singletonCImpl, 36));
      this.appAudioFocusControllerProvider = DoubleCheck.provider(new SwitchingProvider<AppAudioFocusController>(singletonCImpl, 37));
      this.audioIoRouterProvider = DoubleCheck.provider(new SwitchingProvider<AudioIoRouter>(singletonCImpl, 38));
      this.bluetoothScoCaptureProvider = DoubleCheck.provider(new SwitchingProvider<BluetoothScoCapture>(singletonCImpl, 39));
      this.spotifyAuthBridgeProvider = DoubleCheck.provider(new SwitchingProvider<SpotifyAuthBridge>(singletonCImpl, 43));
      this.spotifyAuthPromptProvider = DoubleCheck.provider(new SwitchingProvider<SpotifyAuthPrompt>(singletonCImpl, 44));
      this.spotifyRemoteControllerProvider = DoubleCheck.provider(new SwitchingProvider<SpotifyRemoteController>(singletonCImpl, 42));
      this.externalMediaControllerProvider = DoubleCheck.provider(new SwitchingProvider<ExternalMediaController>(singletonCImpl, 41));
      this.handsFreeMediaCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<HandsFreeMediaCoordinator>(singletonCImpl, 40));
      this.inlineAudioPlayerProvider = DoubleCheck.provider(new SwitchingProvider<InlineAudioPlayer>(singletonCImpl, 33));
      this.interviewAudioQueueProvider = DoubleCheck.provider(new SwitchingProvider<InterviewAudioQueue>(singletonCImpl, 45));
      this.playInAppUpdaterProvider = DoubleCheck.provider(new SwitchingProvider<PlayInAppUpdater>(singletonCImpl, 31));
      this.appUpdateCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateCoordinator>(singletonCImpl, 27));
      this.billingRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BillingRepository>(singletonCImpl, 47));
      this.profileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProfileRepository>(singletonCImpl, 48));
      this.playBillingClientProvider = DoubleCheck.provider(new SwitchingProvider<PlayBillingClient>(singletonCImpl, 46));
      this.acquisitionStoreProvider = DoubleCheck.provider(new SwitchingProvider<AcquisitionStore>(singletonCImpl, 49));
    }

    /**
     * Continues with ids 50 to 75. ServerGuideApi (id 68) depends on SpeechAacEncoder (id 69),
     * assigned one line earlier.
     */
    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.guideSessionRemoteCommandsProvider = DoubleCheck.provider(new SwitchingProvider<GuideSessionRemoteCommands>(singletonCImpl, 50));
      this.destinationsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DestinationsRepository>(singletonCImpl, 51));
      this.tripSyncProvider = DoubleCheck.provider(new SwitchingProvider<TripSync>(singletonCImpl, 52));
      this.graphicsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<GraphicsRepository>(singletonCImpl, 53));
      this.joinInviteDeepLinkProvider = DoubleCheck.provider(new SwitchingProvider<JoinInviteDeepLink>(singletonCImpl, 54));
      this.guideNotificationActionsProvider = DoubleCheck.provider(new SwitchingProvider<GuideNotificationActions>(singletonCImpl, 55));
      this.authDeepLinkProvider = DoubleCheck.provider(new SwitchingProvider<AuthDeepLink>(singletonCImpl, 56));
      this.passkeyCredentialClientProvider = DoubleCheck.provider(new SwitchingProvider<PasskeyCredentialClient>(singletonCImpl, 58));
      this.passkeyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PasskeyRepository>(singletonCImpl, 57));
      this.googleIdTokenClientProvider = DoubleCheck.provider(new SwitchingProvider<GoogleIdTokenClient>(singletonCImpl, 59));
      this.appleIdTokenClientProvider = DoubleCheck.provider(new SwitchingProvider<AppleIdTokenClient>(singletonCImpl, 60));
      this.facebookTokenClientProvider = DoubleCheck.provider(new SwitchingProvider<FacebookTokenClient>(singletonCImpl, 61));
      this.microsoftIdTokenClientProvider = DoubleCheck.provider(new SwitchingProvider<MicrosoftIdTokenClient>(singletonCImpl, 62));
      this.createSignalsStoreProvider = DoubleCheck.provider(new SwitchingProvider<CreateSignalsStore>(singletonCImpl, 63));
      this.playIntegrityClientProvider = DoubleCheck.provider(new SwitchingProvider<PlayIntegrityClient>(singletonCImpl, 64));
      this.signupCaptchaClientProvider = DoubleCheck.provider(new SwitchingProvider<SignupCaptchaClient>(singletonCImpl, 65));
      this.verifyWaitClientProvider = DoubleCheck.provider(new SwitchingProvider<VerifyWaitClient>(singletonCImpl, 66));
      this.speechAacEncoderProvider = DoubleCheck.provider(new SwitchingProvider<SpeechAacEncoder>(singletonCImpl, 69));
      this.serverGuideApiProvider = DoubleCheck.provider(new SwitchingProvider<ServerGuideApi>(singletonCImpl, 68));
      this.tripMessageSyncProvider = DoubleCheck.provider(new SwitchingProvider<TripMessageSync>(singletonCImpl, 70));
      this.guideClientActionExecutorProvider = DoubleCheck.provider(new SwitchingProvider<GuideClientActionExecutor>(singletonCImpl, 71));
      this.speechPresenceAnalyzerProvider = DoubleCheck.provider(new SwitchingProvider<SpeechPresenceAnalyzer>(singletonCImpl, 72));
      this.shortSttCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<ShortSttCoordinator>(singletonCImpl, 73));
      this.stageCuePlayerProvider = DoubleCheck.provider(new SwitchingProvider<StageCuePlayer>(singletonCImpl, 74));
      this.guidePipelineKeepAliveProvider = DoubleCheck.provider(new SwitchingProvider<GuidePipelineKeepAlive>(singletonCImpl, 75));
    }

    /**
     * Finishes the wiring. InterviewRepository keeps id 67 though it is assigned here, next to
     * VoiceSessionController and VoiceClipUploader, which it depends on.
     */
    @SuppressWarnings("unchecked")
    private void initialize4(final ApplicationContextModule applicationContextModuleParam) {
      this.recordingDingPlayerProvider = DoubleCheck.provider(new SwitchingProvider<RecordingDingPlayer>(singletonCImpl, 78));
      this.liveSileroVadEngineProvider = DoubleCheck.provider(new SwitchingProvider<LiveSileroVadEngine>(singletonCImpl, 79));
      this.audioRecorderProvider = DoubleCheck.provider(new SwitchingProvider<AudioRecorder>(singletonCImpl, 77));
      this.voiceSessionControllerProvider = DoubleCheck.provider(new SwitchingProvider<VoiceSessionController>(singletonCImpl, 76));
      this.voiceClipUploaderProvider = DoubleCheck.provider(new SwitchingProvider<VoiceClipUploader>(singletonCImpl, 80));
      this.interviewRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<InterviewRepository>(singletonCImpl, 67));
      this.tourMapApiProvider = DoubleCheck.provider(new SwitchingProvider<TourMapApi>(singletonCImpl, 81));
      this.interviewForegroundSessionProvider = DoubleCheck.provider(new SwitchingProvider<InterviewForegroundSession>(singletonCImpl, 82));
      this.guideSoundCycleProvider = DoubleCheck.provider(new SwitchingProvider<GuideSoundCycle>(singletonCImpl, 83));
      this.guideRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<GuideRepository>(singletonCImpl, 84));
      this.sampleTripLoaderProvider = DoubleCheck.provider(new SwitchingProvider<SampleTripLoader>(singletonCImpl, 85));
      this.gpsAlertPlayerProvider = DoubleCheck.provider(new SwitchingProvider<GpsAlertPlayer>(singletonCImpl, 86));
      this.tourPlaybackSyncProvider = DoubleCheck.provider(new SwitchingProvider<TourPlaybackSync>(singletonCImpl, 87));
      this.hostTourAudioSyncProvider = DoubleCheck.provider(new SwitchingProvider<HostTourAudioSync>(singletonCImpl, 88));
      this.serverChapterAudioSyncProvider = DoubleCheck.provider(new SwitchingProvider<ServerChapterAudioSync>(singletonCImpl, 89));
      this.userSafetyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UserSafetyRepository>(singletonCImpl, 90));
      this.mapCacheInventoryProvider = DoubleCheck.provider(new SwitchingProvider<MapCacheInventory>(singletonCImpl, 91));
      this.tourRouteCacheProvider = DoubleCheck.provider(new SwitchingProvider<TourRouteCache>(singletonCImpl, 92));
      this.mapTileCacheRegistryProvider = DoubleCheck.provider(new SwitchingProvider<MapTileCacheRegistry>(singletonCImpl, 93));
      this.oneTimePromptResetProvider = DoubleCheck.provider(new SwitchingProvider<OneTimePromptReset>(singletonCImpl, 94));
    }

    /**
     * Entry point the Application calls to receive its fields; it delegates to the private
     * variant, which returns the instance for chaining.
     */
    @Override
    public void injectAIAudioGuideApplication(AIAudioGuideApplication aiAudioGuideApplication) {
      injectAIAudioGuideApplication2(aiAudioGuideApplication);
    }

    /**
     * No value is contributed to this Hilt flag set, so the empty set leaves Hilt's
     * fragment-context behavior at its library default.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Each call creates a new ActivityRetainedCBuilder tied to this singleton, so every
     * activity-retained scope shares the app singletons but owns its own lifecycle provider.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Returns a fresh builder per service; the resulting ServiceCImpl adds no scoped objects and
     * draws everything from this component.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * The first get() on each provider constructs that singleton, so this method eagerly builds a
     * large part of the graph at app start. Worked trace: guideNotifierProvider.get() builds
     * TourEngageDeepLink, then GuideNotifier; the next line's get() evaluates
     * TourReminderScheduler's arguments left to right, building AppSettingsRepository, then
     * TripRepository (which opens the AppDatabase and its DAOs), reuses the cached GuideNotifier,
     * then builds OnDeviceDebugLog and AppLogger.
     */
    private AIAudioGuideApplication injectAIAudioGuideApplication2(
        AIAudioGuideApplication instance) {
      AIAudioGuideApplication_MembersInjector.injectGuideNotifier(instance, guideNotifierProvider.get());
      AIAudioGuideApplication_MembersInjector.injectTourReminderScheduler(instance, tourReminderSchedulerProvider.get());
      // RealtimeSession brings in AuthRepository, HttpClient, Json, TripRealtimeClient,
      // AuthorizedHttp, ClientConfigRepository, HandsFreeKeepAlive, LocationTracker and
      // TourLocationShare on first use.
      AIAudioGuideApplication_MembersInjector.injectRealtimeSession(instance, realtimeSessionProvider.get());
      AIAudioGuideApplication_MembersInjector.injectClientConfig(instance, clientConfigRepositoryProvider.get());
      AIAudioGuideApplication_MembersInjector.injectAppSettings(instance, appSettingsRepositoryProvider.get());
      AIAudioGuideApplication_MembersInjector.injectAuthRepository(instance, authRepositoryProvider.get());
      AIAudioGuideApplication_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
      AIAudioGuideApplication_MembersInjector.injectShortSttPackManager(instance, shortSttPackManagerProvider.get());
      AIAudioGuideApplication_MembersInjector.injectSherpaShortSttEngine(instance, sherpaShortSttEngineProvider.get());
      AIAudioGuideApplication_MembersInjector.injectLanguagePackCoordinator(instance, languagePackCoordinatorProvider.get());
      // Building AppUpdateCoordinator here also builds InlineAudioPlayer and InterviewAudioQueue
      // through the in-app updater (id 31), so audio players exist once the Application has been
      // injected.
      AIAudioGuideApplication_MembersInjector.injectAppUpdateCoordinator(instance, appUpdateCoordinatorProvider.get());
      AIAudioGuideApplication_MembersInjector.injectPlayBillingClient(instance, playBillingClientProvider.get());
      AIAudioGuideApplication_MembersInjector.injectAcquisitionStore(instance, acquisitionStoreProvider.get());
      return instance;
    }

    /**
     * Receivers get the same cached singletons as the Application; calling this repeatedly for new
     * receiver instances never builds new stores or loggers.
     */
    @Override
    public void injectUpdateInstallReceiver(UpdateInstallReceiver updateInstallReceiver) {
      injectUpdateInstallReceiver2(updateInstallReceiver);
    }

    @Override
    public void injectBootCompletedReceiver(BootCompletedReceiver bootCompletedReceiver) {
      injectBootCompletedReceiver2(bootCompletedReceiver);
    }

    @Override
    public void injectGuideSessionActionReceiver(
        GuideSessionActionReceiver guideSessionActionReceiver) {
      injectGuideSessionActionReceiver2(guideSessionActionReceiver);
    }

    @Override
    public void injectTourReminderReceiver(TourReminderReceiver tourReminderReceiver) {
      injectTourReminderReceiver2(tourReminderReceiver);
    }

    /**
     * The receiver's store and downloader are the same objects returned by the downloader() getter
     * below and used inside AppUpdateCoordinator, so their state stays consistent with the update
     * flow.
     */
    private UpdateInstallReceiver injectUpdateInstallReceiver2(UpdateInstallReceiver instance) {
      UpdateInstallReceiver_MembersInjector.injectStore(instance, appUpdateStoreProvider.get());
      UpdateInstallReceiver_MembersInjector.injectDownloader(instance, appUpdateDownloaderProvider.get());
      UpdateInstallReceiver_MembersInjector.injectLog(instance, appLoggerProvider.get());
      return instance;
    }

    /**
     * Shares TourReminderScheduler with the Application, TourReminderReceiver and GuideViewModel.
     */
    private BootCompletedReceiver injectBootCompletedReceiver2(BootCompletedReceiver instance) {
      BootCompletedReceiver_MembersInjector.injectScheduler(instance, tourReminderSchedulerProvider.get());
      BootCompletedReceiver_MembersInjector.injectNotifier(instance, guideNotifierProvider.get());
      BootCompletedReceiver_MembersInjector.injectLog(instance, appLoggerProvider.get());
      return instance;
    }

    /**
     * GuideSessionRemoteCommands (id 50) is a no-argument singleton; this receiver and
     * GuideViewModel hold the same instance.
     */
    private GuideSessionActionReceiver injectGuideSessionActionReceiver2(
        GuideSessionActionReceiver instance) {
      GuideSessionActionReceiver_MembersInjector.injectCommands(instance, guideSessionRemoteCommandsProvider.get());
      GuideSessionActionReceiver_MembersInjector.injectLog(instance, appLoggerProvider.get());
      return instance;
    }

    /**
     * Gets the cached TripRepository, so if this receiver is the first caller, it opens the
     * database as part of injection.
     */
    private TourReminderReceiver injectTourReminderReceiver2(TourReminderReceiver instance) {
      TourReminderReceiver_MembersInjector.injectTripRepository(instance, tripRepositoryProvider.get());
      TourReminderReceiver_MembersInjector.injectScheduler(instance, tourReminderSchedulerProvider.get());
      TourReminderReceiver_MembersInjector.injectLog(instance, appLoggerProvider.get());
      return instance;
    }

    /**
     * These getters expose the cached singletons to code that looks them up through the component
     * rather than by injection; each returns exactly the instance injected elsewhere.
     */
    @Override
    public AppUpdateDownloader downloader() {
      return appUpdateDownloaderProvider.get();
    }

    @Override
    public AppUpdateCoordinator coordinator() {
      return appUpdateCoordinatorProvider.get();
    }

    @Override
    public AppSettingsRepository appSettingsRepository() {
      return appSettingsRepositoryProvider.get();
    }

    @Override
    public DestinationsRepository destinationsRepository() {
      return destinationsRepositoryProvider.get();
    }

    @Override
    public TripRepository tripRepository() {
      return tripRepositoryProvider.get();
    }

    @Override
    public TripSync tripSync() {
      return tripSyncProvider.get();
    }

    @Override
    public GraphicsRepository graphicsRepository() {
      return graphicsRepositoryProvider.get();
    }

    @Override
    public LocationTracker locationTracker() {
      return locationTrackerProvider.get();
    }

    @Override
    public AuthRepository authRepository() {
      return authRepositoryProvider.get();
    }

    /**
     * Builder for a view component nested under a fragment; it carries the whole parent chain so
     * the resulting component can reach every ancestor.
     */
    private static final class ViewWithFragmentCBuilder implements AIAudioGuideApplication_HiltComponents.ViewWithFragmentC.Builder {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl;

      private final FragmentCImpl fragmentCImpl;

      private View view;

      private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
          FragmentCImpl fragmentCImpl) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;
        this.fragmentCImpl = fragmentCImpl;
      }

      @Override
      public ViewWithFragmentCBuilder view(View view) {
        // A null View fails here with NullPointerException; build() fails with
        // IllegalStateException if this was never called.
        this.view = Preconditions.checkNotNull(view);
        return this;
      }

      @Override
      public AIAudioGuideApplication_HiltComponents.ViewWithFragmentC build() {
        Preconditions.checkBuilderRequirement(view, View.class);
        return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
      }
    }

    /**
     * Holds references to its four ancestors and defines no bindings of its own, so anything it
     * supplies comes from those parents.
     */
    private static final class ViewWithFragmentCImpl extends AIAudioGuideApplication_HiltComponents.ViewWithFragmentC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl;

      private final FragmentCImpl fragmentCImpl;

      private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

      private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
          FragmentCImpl fragmentCImpl, View viewParam) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;
        this.fragmentCImpl = fragmentCImpl;


      }
    }

    /**
     * Created by ActivityCImpl.fragmentComponentBuilder(); the fragment must be set before
     * build().
     */
    private static final class FragmentCBuilder implements AIAudioGuideApplication_HiltComponents.FragmentC.Builder {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl;

      private Fragment fragment;

      private FragmentCBuilder(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;
      }

      @Override
      public FragmentCBuilder fragment(Fragment fragment) {
        this.fragment = Preconditions.checkNotNull(fragment);
        return this;
      }

      @Override
      public AIAudioGuideApplication_HiltComponents.FragmentC build() {
        Preconditions.checkBuilderRequirement(fragment, Fragment.class);
        return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
      }
    }

    /**
     * Fragment-level component with no own bindings; ViewModel lookups and view-component builders
     * are routed through its parents.
     */
    private static final class FragmentCImpl extends AIAudioGuideApplication_HiltComponents.FragmentC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl;

      private final FragmentCImpl fragmentCImpl = this;

      private FragmentCImpl(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
          Fragment fragmentParam) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;


      }

      /**
       * Delegates to the activity, so fragments see the same 16 ViewModel keys as their activity.
       * The activity builds a new factory object on each call.
       */
      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return activityCImpl.getHiltInternalFactoryFactory();
      }

      /**
       * Passes this fragment component along so the view component's chain ends at this fragment.
       */
      @Override
      public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
        return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
      }
    }

    /**
     * Builder for a view attached directly to an activity; unlike ViewWithFragmentCBuilder it
     * carries no fragment reference.
     */
    private static final class ViewCBuilder implements AIAudioGuideApplication_HiltComponents.ViewC.Builder {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl;

      private View view;

      private ViewCBuilder(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;
      }

      @Override
      public ViewCBuilder view(View view) {
        this.view = Preconditions.checkNotNull(view);
        return this;
      }

      @Override
      public AIAudioGuideApplication_HiltComponents.ViewC build() {
        Preconditions.checkBuilderRequirement(view, View.class);
        return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
      }
    }

    /**
     * Activity-level view component with no own bindings.
     */
    private static final class ViewCImpl extends AIAudioGuideApplication_HiltComponents.ViewC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl;

      private final ViewCImpl viewCImpl = this;

      private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ActivityCImpl activityCImpl, View viewParam) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.activityCImpl = activityCImpl;


      }
    }

    /**
     * Built by ActivityRetainedCImpl.activityComponentBuilder(); requires the Activity before
     * build().
     */
    private static final class ActivityCBuilder implements AIAudioGuideApplication_HiltComponents.ActivityC.Builder {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private Activity activity;

      private ActivityCBuilder(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
      }

      @Override
      public ActivityCBuilder activity(Activity activity) {
        this.activity = Preconditions.checkNotNull(activity);
        return this;
      }

      @Override
      public AIAudioGuideApplication_HiltComponents.ActivityC build() {
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
      }
    }

    /**
     * Activity component: injects MainActivity, supplies the ViewModel key set and factory, and
     * creates fragment, view and view-model builders.
     */
    private static final class ActivityCImpl extends AIAudioGuideApplication_HiltComponents.ActivityC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ActivityCImpl activityCImpl = this;

      private ActivityCImpl(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;


      }

      /**
       * MainActivity is the only activity this component injects.
       */
      @Override
      public void injectMainActivity(MainActivity mainActivity) {
        injectMainActivity2(mainActivity);
      }

      /**
       * Returns a new InternalFactoryFactory each call, combining the ViewModel key set with a new
       * ViewModelCBuilder. Hilt's default ViewModel factory uses the keys to recognize which
       * ViewModel classes it should build and the builder to create a ViewModelCImpl for each one.
       */
      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
      }

      /**
       * Keys are class-name strings from each ViewModel's *_LazyMapKey holder, and LazyClassKeyMap
       * resolves them to Class keys on lookup. The map has 16 entries, matching the 16 providers
       * in ViewModelCImpl; a ViewModel added to one map but not the other cannot be created
       * through Hilt.
       */
      @Override
      public Map<Class<?>, Boolean> getViewModelKeys() {
        return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(16).put(AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AccountViewModel_HiltModules.KeyModule.provide()).put(AllowanceViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AllowanceViewModel_HiltModules.KeyModule.provide()).put(AppUpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AppUpdateViewModel_HiltModules.KeyModule.provide()).put(AudioIoViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AudioIoViewModel_HiltModules.KeyModule.provide()).put(AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AuthViewModel_HiltModules.KeyModule.provide()).put(CreateTourViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CreateTourViewModel_HiltModules.KeyModule.provide()).put(GuideViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GuideViewModel_HiltModules.KeyModule.provide()).put(MapBasemapPrefsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MapBasemapPrefsViewModel_HiltModules.KeyModule.provide()).put(ProfileDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileDetailsViewModel_HiltModules.KeyModule.provide()).put(ProfileHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileHubViewModel_HiltModules.KeyModule.provide()).put(ProfilePhotoViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfilePhotoViewModel_HiltModules.KeyModule.provide()).put(QuickStartViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, QuickStartViewModel_HiltModules.KeyModule.provide()).put(SafetyListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SafetyListViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(SubscriptionViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SubscriptionViewModel_HiltModules.KeyModule.provide()).put(TourMapViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TourMapViewModel_HiltModules.KeyModule.provide()).build());
      }

      /**
       * Creates a new ViewModelCBuilder per call; it captures only the singleton and
       * activity-retained components, not this activity, so ViewModels cannot reach
       * activity-scoped objects.
       */
      @Override
      public ViewModelComponentBuilder getViewModelComponentBuilder() {
        return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
      }

      /**
       * Each fragment gets its own builder with this activity component as parent.
       */
      @Override
      public FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
      }

      /**
       * Each call yields a new view builder tied to this activity.
       */
      @Override
      public ViewComponentBuilder viewComponentBuilder() {
        return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
      }

      /**
       * Sets twelve MainActivity fields from singleton providers; the activity receives the same
       * objects as services and ViewModels, e.g. this InlineAudioPlayer is the one
       * GuidePlaybackService gets.
       */
      private MainActivity injectMainActivity2(MainActivity instance) {
        // HeadsetRecordController (id 34) has a no-argument constructor; this same instance also
        // goes to InlineAudioPlayer and GuideViewModel.
        MainActivity_MembersInjector.injectHeadsetController(instance, singletonCImpl.headsetRecordControllerProvider.get());
        MainActivity_MembersInjector.injectInlineAudioPlayer(instance, singletonCImpl.inlineAudioPlayerProvider.get());
        MainActivity_MembersInjector.injectForegroundActivity(instance, singletonCImpl.foregroundActivityHolderProvider.get());
        MainActivity_MembersInjector.injectSpotifyAuth(instance, singletonCImpl.spotifyAuthBridgeProvider.get());
        MainActivity_MembersInjector.injectHandsFreeKeepAlive(instance, singletonCImpl.handsFreeKeepAliveProvider.get());
        // The four deep-link and action holders injected here are no-argument singletons shared
        // with ViewModels; JoinInviteDeepLink, TourEngageDeepLink, GuideNotificationActions and
        // AuthDeepLink all reach GuideViewModel or AccountViewModel and AuthViewModel as the same
        // objects.
        MainActivity_MembersInjector.injectJoinInviteDeepLink(instance, singletonCImpl.joinInviteDeepLinkProvider.get());
        MainActivity_MembersInjector.injectTourEngageDeepLink(instance, singletonCImpl.tourEngageDeepLinkProvider.get());
        MainActivity_MembersInjector.injectGuideNotificationActions(instance, singletonCImpl.guideNotificationActionsProvider.get());
        MainActivity_MembersInjector.injectAuthDeepLink(instance, singletonCImpl.authDeepLinkProvider.get());
        MainActivity_MembersInjector.injectAcquisitionStore(instance, singletonCImpl.acquisitionStoreProvider.get());
        MainActivity_MembersInjector.injectAppSettings(instance, singletonCImpl.appSettingsRepositoryProvider.get());
        MainActivity_MembersInjector.injectLog(instance, singletonCImpl.appLoggerProvider.get());
        return instance;
      }
    }

    /**
     * Collects the two values Hilt supplies for each ViewModel before the ViewModel component is
     * built.
     */
    private static final class ViewModelCBuilder implements AIAudioGuideApplication_HiltComponents.ViewModelC.Builder {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private SavedStateHandle savedStateHandle;

      private ViewModelLifecycle viewModelLifecycle;

      private ViewModelCBuilder(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
      }

      @Override
      public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
        this.savedStateHandle = Preconditions.checkNotNull(handle);
        return this;
      }

      @Override
      public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
        return this;
      }

      /**
       * Both requirements are checked in order, so a missing SavedStateHandle is reported before a
       * missing ViewModelLifecycle.
       */
      @Override
      public AIAudioGuideApplication_HiltComponents.ViewModelC build() {
        Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
        return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
      }
    }

    /**
     * Component that owns 16 unscoped ViewModel providers; all their dependencies come from the
     * singleton component.
     */
    private static final class ViewModelCImpl extends AIAudioGuideApplication_HiltComponents.ViewModelC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl = this;

      /**
       * None of these ViewModel providers is wrapped in DoubleCheck, so each get() constructs a
       * new ViewModel; keeping one ViewModel per owner is left to the Android ViewModelStore that
       * calls the factory.
       */
      private Provider<AccountViewModel> accountViewModelProvider;

      private Provider<AllowanceViewModel> allowanceViewModelProvider;

      private Provider<AppUpdateViewModel> appUpdateViewModelProvider;

      private Provider<AudioIoViewModel> audioIoViewModelProvider;

      private Provider<AuthViewModel> authViewModelProvider;

      private Provider<CreateTourViewModel> createTourViewModelProvider;

      private Provider<GuideViewModel> guideViewModelProvider;

      private Provider<MapBasemapPrefsViewModel> mapBasemapPrefsViewModelProvider;

      private Provider<ProfileDetailsViewModel> profileDetailsViewModelProvider;

      private Provider<ProfileHubViewModel> profileHubViewModelProvider;

      private Provider<ProfilePhotoViewModel> profilePhotoViewModelProvider;

      private Provider<QuickStartViewModel> quickStartViewModelProvider;

      private Provider<SafetyListViewModel> safetyListViewModelProvider;

      private Provider<SettingsViewModel> settingsViewModelProvider;

      private Provider<SubscriptionViewModel> subscriptionViewModelProvider;

      private Provider<TourMapViewModel> tourMapViewModelProvider;

      /**
       * Stores only the parent references and fills the 16 provider fields; no ViewModel is
       * created until a provider is asked.
       */
      private ViewModelCImpl(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
          ViewModelLifecycle viewModelLifecycleParam) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;

        initialize(savedStateHandleParam, viewModelLifecycleParam);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final SavedStateHandle savedStateHandleParam,
          final ViewModelLifecycle viewModelLifecycleParam) {
        // Ids 0 to 15 follow the alphabetical order of the ViewModel names and must match the case
        // labels in the nested SwitchingProvider.get().
        this.accountViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
        this.allowanceViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
        this.appUpdateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
        this.audioIoViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
        this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
        this.createTourViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
        this.guideViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
        this.mapBasemapPrefsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
        this.profileDetailsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
        this.profileHubViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
        this.profilePhotoViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
        this.quickStartViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
        this.safetyListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
        this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
        this.subscriptionViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
        this.tourMapViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      }

      /**
       * Same 16 class-name keys as getViewModelKeys(), each paired with its provider. The raw
       * (Provider) cast lets the typed providers be stored as Provider<ViewModel>; if a provider's
       * id pointed at a different class, the mismatch would surface only when the created object
       * is used.
       */
      @Override
      public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
        return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(16).put(AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) accountViewModelProvider)).put(AllowanceViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) allowanceViewModelProvider)).put(AppUpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) appUpdateViewModelProvider)).put(AudioIoViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) audioIoViewModelProvider)).put(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) authViewModelProvider)).put(CreateTourViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) createTourViewModelProvider)).put(GuideViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) guideViewModelProvider)).put(MapBasemapPrefsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) mapBasemapPrefsViewModelProvider)).put(ProfileDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileDetailsViewModelProvider)).put(ProfileHubViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileHubViewModelProvider)).put(ProfilePhotoViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profilePhotoViewModelProvider)).put(QuickStartViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) quickStartViewModelProvider)).put(SafetyListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) safetyListViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(SubscriptionViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) subscriptionViewModelProvider)).put(TourMapViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) tourMapViewModelProvider)).build());
      }

      /**
       * Empty, because no ViewModel here uses assisted injection; all 16 are created through the
       * plain provider map.
       */
      @Override
      public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
        return ImmutableMap.<Class<?>, Object>of();
      }

      /**
       * Maps an integer id to a ViewModel constructor call; it keeps references to the three
       * components so a case can reach any singleton provider.
       */
      private static final class SwitchingProvider<T> implements Provider<T> {
        private final SingletonCImpl singletonCImpl;

        private final ActivityRetainedCImpl activityRetainedCImpl;

        private final ViewModelCImpl viewModelCImpl;

        /**
         * Fixed at construction; get() switches on it every time it is called.
         */
        private final int id;

        SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
            ViewModelCImpl viewModelCImpl, int id) {
          this.singletonCImpl = singletonCImpl;
          this.activityRetainedCImpl = activityRetainedCImpl;
          this.viewModelCImpl = viewModelCImpl;
          this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          // Each case reads all its constructor arguments through singletonCImpl, and Java
          // evaluates them left to right, so the first ViewModel created can trigger construction
          // of many singletons in argument order.
          switch (id) {
            case 0: // com.lanvotia.anyaudioguide.viewmodel.AccountViewModel 
            // Receives the four id-token clients plus passkey and biometric helpers; all of them
            // are singletons shared with AuthViewModel or ProfileHubViewModel.
            return (T) new AccountViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.accountRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.authDeepLinkProvider.get(), singletonCImpl.biometricLoginManagerProvider.get(), singletonCImpl.passkeyRepositoryProvider.get(), singletonCImpl.googleIdTokenClientProvider.get(), singletonCImpl.appleIdTokenClientProvider.get(), singletonCImpl.facebookTokenClientProvider.get(), singletonCImpl.microsoftIdTokenClientProvider.get());

            case 1: // com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel 
            return (T) new AllowanceViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.playBillingClientProvider.get());

            case 2: // com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel 
            return (T) new AppUpdateViewModel(singletonCImpl.appUpdateCoordinatorProvider.get());

            case 3: // com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel 
            return (T) new AudioIoViewModel(singletonCImpl.audioIoRouterProvider.get());

            case 4: // com.lanvotia.anyaudioguide.viewmodel.AuthViewModel 
            // Shares AuthRepository, the token clients and AuthDeepLink with AccountViewModel, so
            // sign-in state changes made through either ViewModel act on the same objects.
            return (T) new AuthViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.googleIdTokenClientProvider.get(), singletonCImpl.appleIdTokenClientProvider.get(), singletonCImpl.facebookTokenClientProvider.get(), singletonCImpl.microsoftIdTokenClientProvider.get(), singletonCImpl.createSignalsStoreProvider.get(), singletonCImpl.acquisitionStoreProvider.get(), singletonCImpl.playIntegrityClientProvider.get(), singletonCImpl.signupCaptchaClientProvider.get(), singletonCImpl.authDeepLinkProvider.get(), singletonCImpl.biometricLoginManagerProvider.get(), singletonCImpl.verifyWaitClientProvider.get(), singletonCImpl.guideNotifierProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.languagePackCoordinatorProvider.get(), singletonCImpl.appLoggerProvider.get());

            case 5: // com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel 
            // Creating this ViewModel first builds InterviewRepository (id 67) if absent, which in
            // turn builds ServerGuideApi, a new RunInterviewTurnUseCase, VoiceSessionController
            // and AudioRecorder.
            return (T) new CreateTourViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.interviewRepositoryProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.voiceSessionControllerProvider.get(), singletonCImpl.interviewAudioQueueProvider.get(), singletonCImpl.spotifyAuthPromptProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.serverGuideApiProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.tourMapApiProvider.get(), singletonCImpl.graphicsRepositoryProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.handsFreeKeepAliveProvider.get(), singletonCImpl.handsFreeMediaCoordinatorProvider.get(), singletonCImpl.interviewForegroundSessionProvider.get(), singletonCImpl.locationTrackerProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.guideSoundCycleProvider.get(), singletonCImpl.appLoggerProvider.get());

            case 6: // com.lanvotia.anyaudioguide.viewmodel.GuideViewModel 
            // The widest constructor here, with 41 arguments, all singletons except the app
            // Context. Arguments are positional, so two parameters of the same type would compile
            // even if swapped; the order must follow GuideViewModel's constructor exactly.
            return (T) new GuideViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.guideRepositoryProvider.get(), singletonCImpl.sampleTripLoaderProvider.get(), singletonCImpl.voiceSessionControllerProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.serverGuideApiProvider.get(), singletonCImpl.headsetRecordControllerProvider.get(), singletonCImpl.inlineAudioPlayerProvider.get(), singletonCImpl.stageCuePlayerProvider.get(), singletonCImpl.gpsAlertPlayerProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.locationTrackerProvider.get(), singletonCImpl.guideNotifierProvider.get(), singletonCImpl.tourReminderSchedulerProvider.get(), singletonCImpl.cannedIntroPlayerProvider.get(), singletonCImpl.spotifyAuthPromptProvider.get(), singletonCImpl.speechPresenceAnalyzerProvider.get(), singletonCImpl.shortSttCoordinatorProvider.get(), singletonCImpl.handsFreeKeepAliveProvider.get(), singletonCImpl.handsFreeMediaCoordinatorProvider.get(), singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.tripMessageSyncProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.tourPlaybackSyncProvider.get(), singletonCImpl.tourLocationShareProvider.get(), singletonCImpl.serverChapterAudioSyncProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.joinInviteDeepLinkProvider.get(), singletonCImpl.tourEngageDeepLinkProvider.get(), singletonCImpl.guideNotificationActionsProvider.get(), singletonCImpl.guideSessionRemoteCommandsProvider.get(), singletonCImpl.interviewForegroundSessionProvider.get(), singletonCImpl.localAccountCacheCleanerProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.graphicsRepositoryProvider.get(), singletonCImpl.userSafetyRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.voiceClipUploaderProvider.get(), singletonCImpl.guideSoundCycleProvider.get(), singletonCImpl.appLoggerProvider.get());

            case 7: // com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel 
            return (T) new MapBasemapPrefsViewModel(singletonCImpl.appSettingsRepositoryProvider.get());

            case 8: // com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel 
            return (T) new ProfileDetailsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get());

            case 9: // com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel 
            return (T) new ProfileHubViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.accountRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.biometricLoginManagerProvider.get(), singletonCImpl.passkeyRepositoryProvider.get(), singletonCImpl.googleIdTokenClientProvider.get(), singletonCImpl.billingRepositoryProvider.get(), singletonCImpl.userSafetyRepositoryProvider.get());

            case 10: // com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel 
            return (T) new ProfilePhotoViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get());

            case 11: // com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel 
            return (T) new QuickStartViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.tourMapApiProvider.get(), singletonCImpl.locationTrackerProvider.get(), singletonCImpl.destinationsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

            case 12: // com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel 
            return (T) new SafetyListViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.userSafetyRepositoryProvider.get(), singletonCImpl.tripSyncProvider.get());

            case 13: // com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel 
            // Holds the only shown references to MapCacheInventory and OneTimePromptReset; both
            // are still cached singletons, so a later consumer would receive the same instances.
            return (T) new SettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.createSignalsStoreProvider.get(), singletonCImpl.acquisitionStoreProvider.get(), singletonCImpl.accountRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.tourPlaybackSyncProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.tourLocationShareProvider.get(), singletonCImpl.tourReminderSchedulerProvider.get(), singletonCImpl.cannedIntroPlayerProvider.get(), singletonCImpl.cannedIntroSyncProvider.get(), singletonCImpl.serverGuideApiProvider.get(), singletonCImpl.ttsVoiceRepositoryProvider.get(), singletonCImpl.languagePackCoordinatorProvider.get(), singletonCImpl.inlineAudioPlayerProvider.get(), singletonCImpl.graphicsRepositoryProvider.get(), singletonCImpl.destinationsRepositoryProvider.get(), singletonCImpl.speechPresenceAnalyzerProvider.get(), singletonCImpl.audioIoRouterProvider.get(), singletonCImpl.appUpdateCoordinatorProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.mapCacheInventoryProvider.get(), singletonCImpl.onDeviceDebugLogProvider.get(), singletonCImpl.spotifyRemoteControllerProvider.get(), singletonCImpl.oneTimePromptResetProvider.get(), singletonCImpl.appLoggerProvider.get());

            case 14: // com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel 
            return (T) new SubscriptionViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.billingRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.playBillingClientProvider.get());

            case 15: // com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel 
            // The only ViewModel here given the Application object (provideApplication) instead of
            // the app Context.
            return (T) new TourMapViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.tourMapApiProvider.get(), singletonCImpl.tourLocationShareProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.tourRouteCacheProvider.get(), singletonCImpl.mapTileCacheRegistryProvider.get(), singletonCImpl.authRepositoryProvider.get());

            // Any id outside 0 to 15 fails on the first get() with an AssertionError carrying the
            // bad id.
            default: throw new AssertionError(id);
          }
        }
      }
    }

    /**
     * Created once per retained scope; requires the SavedStateHandleHolder that Hilt passes in for
     * the activity.
     */
    private static final class ActivityRetainedCBuilder implements AIAudioGuideApplication_HiltComponents.ActivityRetainedC.Builder {
      private final SingletonCImpl singletonCImpl;

      private SavedStateHandleHolder savedStateHandleHolder;

      private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
        this.singletonCImpl = singletonCImpl;
      }

      @Override
      public ActivityRetainedCBuilder savedStateHandleHolder(
          SavedStateHandleHolder savedStateHandleHolder) {
        this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
        return this;
      }

      /**
       * Fails with IllegalStateException if the holder setter was skipped.
       */
      @Override
      public AIAudioGuideApplication_HiltComponents.ActivityRetainedC build() {
        Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
        return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
      }
    }

    /**
     * Activity-retained component that outlives configuration changes of its activity; it owns the
     * retained lifecycle and is the parent of activity and ViewModel components.
     */
    private static final class ActivityRetainedCImpl extends AIAudioGuideApplication_HiltComponents.ActivityRetainedC {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl = this;

      /**
       * Wrapped in DoubleCheck, so one ActivityRetainedLifecycle exists per retained component,
       * not one per get().
       */
      private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

      private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
          SavedStateHandleHolder savedStateHandleHolderParam) {
        this.singletonCImpl = singletonCImpl;

        initialize(savedStateHandleHolderParam);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
        // Id 0 is the only case in this component's SwitchingProvider.
        this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
      }

      /**
       * Activities created under this retained scope each get a new ActivityCImpl that shares this
       * retained component.
       */
      @Override
      public ActivityComponentBuilder activityComponentBuilder() {
        return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
      }

      /**
       * Returns the memoized lifecycle; repeated calls for the same retained component return the
       * same object.
       */
      @Override
      public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return provideActivityRetainedLifecycleProvider.get();
      }

      /**
       * Smaller SwitchingProvider for the retained component; it knows a single id.
       */
      private static final class SwitchingProvider<T> implements Provider<T> {
        private final SingletonCImpl singletonCImpl;

        private final ActivityRetainedCImpl activityRetainedCImpl;

        private final int id;

        SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
            int id) {
          this.singletonCImpl = singletonCImpl;
          this.activityRetainedCImpl = activityRetainedCImpl;
          this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          switch (id) {
            case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
            // The lifecycle object comes from Hilt's own module factory, not from a class in this
            // program.
            return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

            default: throw new AssertionError(id);
          }
        }
      }
    }

    /**
     * Each Service gets its own builder; the Service reference is required before build().
     */
    private static final class ServiceCBuilder implements AIAudioGuideApplication_HiltComponents.ServiceC.Builder {
      private final SingletonCImpl singletonCImpl;

      private Service service;

      private ServiceCBuilder(SingletonCImpl singletonCImpl) {
        this.singletonCImpl = singletonCImpl;
      }

      @Override
      public ServiceCBuilder service(Service service) {
        this.service = Preconditions.checkNotNull(service);
        return this;
      }

      /**
       * IllegalStateException here means service(...) was never called.
       */
      @Override
      public AIAudioGuideApplication_HiltComponents.ServiceC build() {
        Preconditions.checkBuilderRequirement(service, Service.class);
        return new ServiceCImpl(singletonCImpl, service);
      }
    }

    /**
     * Service component that only performs member injection; all injected objects are singletons,
     * so the three services share them with the rest of the app.
     */
    private static final class ServiceCImpl extends AIAudioGuideApplication_HiltComponents.ServiceC {
      private final SingletonCImpl singletonCImpl;

      private final ServiceCImpl serviceCImpl = this;

      private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
        this.singletonCImpl = singletonCImpl;


      }

      /**
       * Each public inject method forwards to a private variant that returns the instance; the
       * public one returns nothing.
       */
      @Override
      public void injectGuidePlaybackService(GuidePlaybackService guidePlaybackService) {
        injectGuidePlaybackService2(guidePlaybackService);
      }

      @Override
      public void injectGuidePipelineService(GuidePipelineService guidePipelineService) {
        injectGuidePipelineService2(guidePipelineService);
      }

      @Override
      public void injectHandsFreeListeningService(
          HandsFreeListeningService handsFreeListeningService) {
        injectHandsFreeListeningService2(handsFreeListeningService);
      }

      /**
       * GuidePlaybackService gets the same InlineAudioPlayer as MainActivity and the ViewModels,
       * so playback it controls is the shared player state.
       */
      private GuidePlaybackService injectGuidePlaybackService2(GuidePlaybackService instance) {
        GuidePlaybackService_MembersInjector.injectInlineAudioPlayer(instance, singletonCImpl.inlineAudioPlayerProvider.get());
        GuidePlaybackService_MembersInjector.injectLog(instance, singletonCImpl.appLoggerProvider.get());
        return instance;
      }

      /**
       * GuidePipelineService shares GuideNotifier with the Application and receivers.
       */
      private GuidePipelineService injectGuidePipelineService2(GuidePipelineService instance) {
        GuidePipelineService_MembersInjector.injectGuideNotifier(instance, singletonCImpl.guideNotifierProvider.get());
        GuidePipelineService_MembersInjector.injectLog(instance, singletonCImpl.appLoggerProvider.get());
        return instance;
      }

      /**
       * HandsFreeListeningService shares HandsFreeKeepAlive with MainActivity, RealtimeSession and
       * several ViewModels.
       */
      private HandsFreeListeningService injectHandsFreeListeningService2(
          HandsFreeListeningService instance) {
        HandsFreeListeningService_MembersInjector.injectGuideNotifier(instance, singletonCImpl.guideNotifierProvider.get());
        HandsFreeListeningService_MembersInjector.injectHandsFreeKeepAlive(instance, singletonCImpl.handsFreeKeepAliveProvider.get());
        HandsFreeListeningService_MembersInjector.injectLog(instance, singletonCImpl.appLoggerProvider.get());
        return instance;
      }
    }

    /**
     * Single class that constructs every singleton-scoped type, chosen by id. Each instance is
     * wrapped in DoubleCheck by the initialize methods, so a given case body runs at most once per
     * SingletonCImpl.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Case number selected in get(); must agree with the type parameter given at construction,
       * because the (T) cast is unchecked and a wrong id would only fail where the caller uses the
       * object.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Dependencies are fetched by calling other providers' get(), which builds them on demand.
        // A dependency cycle among these ids would make DoubleCheck see a recursive call while it
        // is still building the first instance.
        switch (id) {
          case 0: // com.lanvotia.anyaudioguide.notifications.GuideNotifier 
          // Asks for TourEngageDeepLink through its provider, so building GuideNotifier also
          // creates that holder if needed.
          return (T) new GuideNotifier(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tourEngageDeepLinkProvider.get());

          case 1: // com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink 
          // No dependencies; the instance is shared as described at its field.
          return (T) new TourEngageDeepLink();

          case 2: // com.lanvotia.anyaudioguide.notifications.TourReminderScheduler 
          // Arguments are evaluated left to right: AppSettingsRepository, then TripRepository,
          // GuideNotifier and AppLogger, each built only if not already cached.
          return (T) new TourReminderScheduler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.guideNotifierProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 3: // com.lanvotia.anyaudioguide.data.local.AppSettingsRepository 
          // Depends only on Context, so it can be built before the logger, which itself depends on
          // it through OnDeviceDebugLog.
          return (T) new AppSettingsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // com.lanvotia.anyaudioguide.data.repository.TripRepository 
          // Passes the database object plus seven DAOs obtained from it through the helper
          // methods; because the helpers are unscoped, each DAO is requested fresh from the same
          // database.
          return (T) new TripRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.tripDao(), singletonCImpl.placeDao(), singletonCImpl.tripAddressDao(), singletonCImpl.transportLegDao(), singletonCImpl.conversationTurnDao(), singletonCImpl.conversationPlaceMentionDao(), singletonCImpl.guideDao(), singletonCImpl.appSettingsRepositoryProvider.get());

          case 5: // com.lanvotia.anyaudioguide.data.local.AppDatabase 
          // Database creation is delegated to DatabaseModule; the DoubleCheck wrapper ensures it
          // runs once per component.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // com.lanvotia.anyaudioguide.logging.AppLogger 
          // AppLogger depends only on OnDeviceDebugLog, so it cannot log anything about that
          // object's own construction.
          return (T) new AppLogger(singletonCImpl.onDeviceDebugLogProvider.get());

          case 7: // com.lanvotia.anyaudioguide.logging.OnDeviceDebugLog 
          // Needs AppSettingsRepository; building the logger therefore always builds settings
          // first.
          return (T) new OnDeviceDebugLog(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get());

          case 8: // com.lanvotia.anyaudioguide.data.realtime.RealtimeSession 
          // Depends on six singletons plus Context; see the field comment for what its first get()
          // builds.
          return (T) new RealtimeSession(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.handsFreeKeepAliveProvider.get(), singletonCImpl.tourLocationShareProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 9: // com.lanvotia.anyaudioguide.data.auth.AuthRepository 
          // First get() builds Json (id 11), then HttpClient (id 10) from it, then
          // LocalAccountCacheCleaner (which requests several DAOs) and BiometricLoginManager.
          return (T) new AuthRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.localAccountCacheCleanerProvider.get(), singletonCImpl.biometricLoginManagerProvider.get());

          case 10: // io.ktor.client.HttpClient 
          // The client is configured from the shared Json, which is built first if needed.
          return (T) NetworkModule_ProvideHttpClientFactory.provideHttpClient(singletonCImpl.provideJsonProvider.get());

          case 11: // kotlinx.serialization.json.Json 
          // No dependencies; the single Json is reused by every consumer below.
          return (T) AppModule_ProvideJsonFactory.provideJson();

          case 12: // com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner 
          // Receives five DAOs and settings so it can work on local data; AuthRepository,
          // DestinationsRepository, TripMessageSync and GuideViewModel share this one instance.
          return (T) new LocalAccountCacheCleaner(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripDao(), singletonCImpl.placeDao(), singletonCImpl.transportLegDao(), singletonCImpl.conversationTurnDao(), singletonCImpl.guideDao(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 13: // com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager 
          return (T) new BiometricLoginManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient 
          // Shares AuthRepository and Json; RealtimeSession, TourLocationShare, TourPlaybackSync,
          // InterviewRepository and several ViewModels all use this same client.
          return (T) new TripRealtimeClient(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 15: // com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository 
          // Depends on AuthorizedHttp, which in turn depends on AuthRepository; both are built
          // here if not yet present.
          return (T) new ClientConfigRepository(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 16: // com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp 
          // Combines the shared HttpClient with AuthRepository; every object that takes
          // AuthorizedHttp uses this single instance.
          return (T) new AuthorizedHttp(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideHttpClientProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 17: // com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive 
          return (T) new HandsFreeKeepAlive(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.guideNotifierProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 18: // com.lanvotia.anyaudioguide.data.realtime.TourLocationShare 
          return (T) new TourLocationShare(singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.locationTrackerProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 19: // com.lanvotia.anyaudioguide.location.LocationTracker 
          return (T) new LocationTracker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 20: // com.lanvotia.anyaudioguide.data.profile.AccountRepository 
          return (T) new AccountRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 21: // com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager 
          return (T) new ShortSttPackManager(singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine 
          // Built from AudioPcmDecoder (id 23), ShortSttPackManager (id 21) and the logger;
          // AudioRecorder and ShortSttCoordinator share this engine.
          return (T) new SherpaShortSttEngine(singletonCImpl.audioPcmDecoderProvider.get(), singletonCImpl.shortSttPackManagerProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 23: // com.lanvotia.anyaudioguide.audio.shortstt.AudioPcmDecoder 
          return (T) new AudioPcmDecoder();

          case 24: // com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator 
          // Combines ShortSttPackManager, CannedIntroSync and TtsVoiceRepository with settings;
          // the Application, AuthViewModel and SettingsViewModel receive the same coordinator.
          return (T) new LanguagePackCoordinator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.shortSttPackManagerProvider.get(), singletonCImpl.cannedIntroSyncProvider.get(), singletonCImpl.ttsVoiceRepositoryProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 25: // com.lanvotia.anyaudioguide.data.remote.CannedIntroSync 
          return (T) new CannedIntroSync(singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 26: // com.lanvotia.anyaudioguide.data.remote.TtsVoiceRepository 
          return (T) new TtsVoiceRepository(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 27: // com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator 
          // Building the coordinator builds the downloader, store, installer and in-app updater
          // (id 31); the last of these also builds InlineAudioPlayer and InterviewAudioQueue.
          return (T) new AppUpdateCoordinator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appUpdateDownloaderProvider.get(), singletonCImpl.appUpdateStoreProvider.get(), singletonCImpl.apkPackageInstallerProvider.get(), singletonCImpl.playInAppUpdaterProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 28: // com.lanvotia.anyaudioguide.data.update.AppUpdateDownloader 
          return (T) new AppUpdateDownloader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 29: // com.lanvotia.anyaudioguide.data.update.AppUpdateStore 
          return (T) new AppUpdateStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // com.lanvotia.anyaudioguide.data.update.ApkPackageInstaller 
          return (T) new ApkPackageInstaller(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 31: // com.lanvotia.anyaudioguide.data.update.PlayInAppUpdater 
          // Needs ForegroundActivityHolder, AppUpdateStore, HandsFreeKeepAlive and the two audio
          // players, so this updater shares audio objects with the rest of the app.
          return (T) new PlayInAppUpdater(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.foregroundActivityHolderProvider.get(), singletonCImpl.appUpdateStoreProvider.get(), singletonCImpl.handsFreeKeepAliveProvider.get(), singletonCImpl.inlineAudioPlayerProvider.get(), singletonCImpl.interviewAudioQueueProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 32: // com.lanvotia.anyaudioguide.audio.ForegroundActivityHolder 
          return (T) new ForegroundActivityHolder();

          case 33: // com.lanvotia.anyaudioguide.audio.InlineAudioPlayer 
          // Fourteen dependencies; building this player also builds HeadsetRecordController,
          // CannedIntroPlayer, NetworkMonitor, the audio focus, routing and capture objects, and
          // HandsFreeMediaCoordinator, which pulls in ExternalMediaController and the remote
          // controller (id 42).
          return (T) new InlineAudioPlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.headsetRecordControllerProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.cannedIntroPlayerProvider.get(), singletonCImpl.cannedIntroSyncProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideHttpClientProvider.get(), singletonCImpl.appAudioFocusControllerProvider.get(), singletonCImpl.audioIoRouterProvider.get(), singletonCImpl.bluetoothScoCaptureProvider.get(), singletonCImpl.handsFreeMediaCoordinatorProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 34: // com.lanvotia.anyaudioguide.audio.HeadsetRecordController 
          return (T) new HeadsetRecordController();

          case 35: // com.lanvotia.anyaudioguide.audio.CannedIntroPlayer 
          return (T) new CannedIntroPlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.cannedIntroSyncProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 36: // com.lanvotia.anyaudioguide.data.remote.NetworkMonitor 
          return (T) new NetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 37: // com.lanvotia.anyaudioguide.audio.AppAudioFocusController 
          return (T) new AppAudioFocusController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 38: // com.lanvotia.anyaudioguide.audio.AudioIoRouter 
          return (T) new AudioIoRouter(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 39: // com.lanvotia.anyaudioguide.audio.BluetoothScoCapture 
          return (T) new BluetoothScoCapture(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 40: // com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator 
          // Depends on ExternalMediaController (id 41), which depends on the remote controller (id
          // 42); all three are built on first request.
          return (T) new HandsFreeMediaCoordinator(singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.externalMediaControllerProvider.get(), singletonCImpl.appAudioFocusControllerProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 41: // com.lanvotia.anyaudioguide.audio.ExternalMediaController 
          // Gets the remote controller (id 42) through its provider, so that object's auth bridge
          // and prompt (ids 43 and 44) are built as well.
          return (T) new ExternalMediaController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get(), singletonCImpl.spotifyRemoteControllerProvider.get());

          case 42: // com.lanvotia.anyaudioguide.audio.SpotifyRemoteController 
          // Uses ForegroundActivityHolder, the auth bridge (id 43) and prompt (id 44); the bridge
          // instance is the same one injected into MainActivity.
          return (T) new SpotifyRemoteController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.foregroundActivityHolderProvider.get(), singletonCImpl.spotifyAuthBridgeProvider.get(), singletonCImpl.spotifyAuthPromptProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 43: // com.lanvotia.anyaudioguide.audio.SpotifyAuthBridge 
          return (T) new SpotifyAuthBridge(singletonCImpl.appLoggerProvider.get());

          case 44: // com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt 
          return (T) new SpotifyAuthPrompt(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cannedIntroPlayerProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 45: // com.lanvotia.anyaudioguide.audio.InterviewAudioQueue 
          return (T) new InterviewAudioQueue(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.audioIoRouterProvider.get(), singletonCImpl.bluetoothScoCaptureProvider.get(), singletonCImpl.appAudioFocusControllerProvider.get(), singletonCImpl.handsFreeMediaCoordinatorProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 46: // com.lanvotia.anyaudioguide.data.billing.PlayBillingClient 
          // Depends on BillingRepository and ProfileRepository; the Application,
          // AllowanceViewModel and SubscriptionViewModel share this single client.
          return (T) new PlayBillingClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.billingRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 47: // com.lanvotia.anyaudioguide.data.billing.BillingRepository 
          return (T) new BillingRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 48: // com.lanvotia.anyaudioguide.data.profile.ProfileRepository 
          return (T) new ProfileRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 49: // com.lanvotia.anyaudioguide.data.auth.AcquisitionStore 
          return (T) new AcquisitionStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 50: // com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands 
          return (T) new GuideSessionRemoteCommands();

          case 51: // com.lanvotia.anyaudioguide.data.remote.DestinationsRepository 
          return (T) new DestinationsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get(), singletonCImpl.localAccountCacheCleanerProvider.get());

          case 52: // com.lanvotia.anyaudioguide.data.remote.TripSync 
          // Receives TripDao, ConversationTurnDao and PlaceDao from the unscoped helpers plus
          // TripRepository, so it reads the same database as the repository.
          return (T) new TripSync(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripDao(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.conversationTurnDao(), singletonCImpl.placeDao(), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 53: // com.lanvotia.anyaudioguide.data.remote.GraphicsRepository 
          return (T) new GraphicsRepository(singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.tripDao(), singletonCImpl.appLoggerProvider.get());

          case 54: // com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink 
          return (T) new JoinInviteDeepLink();

          case 55: // com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions 
          return (T) new GuideNotificationActions();

          case 56: // com.lanvotia.anyaudioguide.data.auth.AuthDeepLink 
          return (T) new AuthDeepLink();

          case 57: // com.lanvotia.anyaudioguide.data.auth.PasskeyRepository 
          // Needs AccountRepository and the passkey credential client (id 58); AccountViewModel
          // and ProfileHubViewModel share this repository.
          return (T) new PasskeyRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.accountRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.passkeyCredentialClientProvider.get());

          case 58: // com.lanvotia.anyaudioguide.data.auth.PasskeyCredentialClient 
          return (T) new PasskeyCredentialClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 59: // com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient 
          return (T) new GoogleIdTokenClient(singletonCImpl.appLoggerProvider.get());

          case 60: // com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient 
          return (T) new AppleIdTokenClient(singletonCImpl.authDeepLinkProvider.get());

          case 61: // com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient 
          return (T) new FacebookTokenClient(singletonCImpl.appLoggerProvider.get());

          case 62: // com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient 
          return (T) new MicrosoftIdTokenClient(singletonCImpl.appLoggerProvider.get());

          case 63: // com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore 
          return (T) new CreateSignalsStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 64: // com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient 
          return (T) new PlayIntegrityClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 65: // com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient 
          return (T) new SignupCaptchaClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 66: // com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient 
          return (T) new VerifyWaitClient(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 67: // com.lanvotia.anyaudioguide.data.repository.InterviewRepository 
          // Sixteen dependencies, including a fresh RunInterviewTurnUseCase from the helper.
          // Because this provider is memoized, that use case, its PostGuideTurn and its
          // GuideCallRetry live as long as the repository.
          return (T) new InterviewRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.serverGuideApiProvider.get(), singletonCImpl.runInterviewTurnUseCase(), singletonCImpl.cannedIntroPlayerProvider.get(), singletonCImpl.speechPresenceAnalyzerProvider.get(), singletonCImpl.shortSttCoordinatorProvider.get(), singletonCImpl.stageCuePlayerProvider.get(), singletonCImpl.guidePipelineKeepAliveProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.tripMessageSyncProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.voiceSessionControllerProvider.get(), singletonCImpl.voiceClipUploaderProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 68: // com.lanvotia.anyaudioguide.data.remote.ServerGuideApi 
          // Depends on TripSync and SpeechAacEncoder among others; PostGuideTurn,
          // InterviewRepository, GuideRepository, ServerChapterAudioSync and several ViewModels
          // share this API object.
          return (T) new ServerGuideApi(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.locationTrackerProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get(), singletonCImpl.speechAacEncoderProvider.get());

          case 69: // com.lanvotia.anyaudioguide.audio.SpeechAacEncoder 
          return (T) new SpeechAacEncoder(singletonCImpl.appLoggerProvider.get());

          case 70: // com.lanvotia.anyaudioguide.data.remote.TripMessageSync 
          return (T) new TripMessageSync(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.tripSyncProvider.get(), singletonCImpl.conversationTurnDao(), singletonCImpl.conversationPlaceMentionDao(), singletonCImpl.guideDao(), singletonCImpl.localAccountCacheCleanerProvider.get(), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 71: // com.lanvotia.anyaudioguide.guide.GuideClientActionExecutor 
          return (T) new GuideClientActionExecutor(singletonCImpl.externalMediaControllerProvider.get(), singletonCImpl.handsFreeMediaCoordinatorProvider.get(), singletonCImpl.inlineAudioPlayerProvider.get(), singletonCImpl.interviewAudioQueueProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 72: // com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer 
          return (T) new SpeechPresenceAnalyzer();

          case 73: // com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator 
          return (T) new ShortSttCoordinator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.shortSttPackManagerProvider.get(), singletonCImpl.sherpaShortSttEngineProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 74: // com.lanvotia.anyaudioguide.audio.StageCuePlayer 
          return (T) new StageCuePlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get());

          case 75: // com.lanvotia.anyaudioguide.notifications.GuidePipelineKeepAlive 
          return (T) new GuidePipelineKeepAlive(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 76: // com.lanvotia.anyaudioguide.audio.VoiceSessionController 
          // Takes the shared AudioRecorder (id 77), so all users of this controller record through
          // one recorder.
          return (T) new VoiceSessionController(singletonCImpl.audioRecorderProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 77: // com.lanvotia.anyaudioguide.audio.AudioRecorder 
          // Ten dependencies, including the ding player (id 78), audio focus and routing,
          // Bluetooth capture, the live VAD engine (id 79) and the short speech engine with its
          // pack manager.
          return (T) new AudioRecorder(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get(), singletonCImpl.recordingDingPlayerProvider.get(), singletonCImpl.appAudioFocusControllerProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.audioIoRouterProvider.get(), singletonCImpl.bluetoothScoCaptureProvider.get(), singletonCImpl.liveSileroVadEngineProvider.get(), singletonCImpl.sherpaShortSttEngineProvider.get(), singletonCImpl.shortSttPackManagerProvider.get());

          case 78: // com.lanvotia.anyaudioguide.audio.RecordingDingPlayer 
          // RecordingDingPlayer wraps the shared StageCuePlayer (id 74), so both play through one
          // instance.
          return (T) new RecordingDingPlayer(singletonCImpl.stageCuePlayerProvider.get());

          case 79: // com.lanvotia.anyaudioguide.audio.LiveSileroVadEngine 
          return (T) new LiveSileroVadEngine(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appLoggerProvider.get());

          case 80: // com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader 
          return (T) new VoiceClipUploader(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.clientConfigRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 81: // com.lanvotia.anyaudioguide.data.remote.TourMapApi 
          return (T) new TourMapApi(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 82: // com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession 
          return (T) new InterviewForegroundSession();

          case 83: // com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle 
          return (T) new GuideSoundCycle();

          case 84: // com.lanvotia.anyaudioguide.data.repository.GuideRepository 
          // Receives a fresh GenerateGuideTurnUseCase and a separate fresh GuideCallRetry; because
          // this provider is memoized, both are held for the repository's lifetime and are not
          // shared with InterviewRepository.
          return (T) new GuideRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.serverGuideApiProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.generateGuideTurnUseCase(), singletonCImpl.guideCallRetry(), singletonCImpl.speechPresenceAnalyzerProvider.get(), singletonCImpl.shortSttCoordinatorProvider.get(), singletonCImpl.stageCuePlayerProvider.get(), singletonCImpl.cannedIntroPlayerProvider.get(), singletonCImpl.inlineAudioPlayerProvider.get(), singletonCImpl.guidePipelineKeepAliveProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.guideNotifierProvider.get(), singletonCImpl.voiceSessionControllerProvider.get(), singletonCImpl.voiceClipUploaderProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 85: // com.lanvotia.anyaudioguide.data.local.SampleTripLoader 
          return (T) new SampleTripLoader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripDao(), singletonCImpl.placeDao(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 86: // com.lanvotia.anyaudioguide.audio.GpsAlertPlayer 
          return (T) new GpsAlertPlayer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appSettingsRepositoryProvider.get());

          case 87: // com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync 
          // Depends on HostTourAudioSync (id 88) and the shared InlineAudioPlayer; GuideViewModel
          // and SettingsViewModel receive this same instance.
          return (T) new TourPlaybackSync(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tripRealtimeClientProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.inlineAudioPlayerProvider.get(), singletonCImpl.hostTourAudioSyncProvider.get(), singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 88: // com.lanvotia.anyaudioguide.data.realtime.HostTourAudioSync 
          return (T) new HostTourAudioSync(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 89: // com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync 
          return (T) new ServerChapterAudioSync(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.serverGuideApiProvider.get(), singletonCImpl.tripRepositoryProvider.get(), singletonCImpl.appLoggerProvider.get());

          case 90: // com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository 
          return (T) new UserSafetyRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authorizedHttpProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 91: // com.lanvotia.anyaudioguide.map.MapCacheInventory 
          // Combines the route cache (id 92) and tile registry (id 93) with TripRepository;
          // TourMapViewModel receives those same two caches directly.
          return (T) new MapCacheInventory(singletonCImpl.tourRouteCacheProvider.get(), singletonCImpl.mapTileCacheRegistryProvider.get(), singletonCImpl.tripRepositoryProvider.get());

          case 92: // com.lanvotia.anyaudioguide.map.TourRouteCache 
          return (T) new TourRouteCache(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideJsonProvider.get());

          case 93: // com.lanvotia.anyaudioguide.map.MapTileCacheRegistry 
          return (T) new MapTileCacheRegistry(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideJsonProvider.get());

          case 94: // com.lanvotia.anyaudioguide.data.local.OneTimePromptReset 
          // Takes the settings repository, update store, biometric manager and profile repository,
          // all cached singletons shared with the rest of the graph.
          return (T) new OneTimePromptReset(singletonCImpl.appSettingsRepositoryProvider.get(), singletonCImpl.appUpdateStoreProvider.get(), singletonCImpl.biometricLoginManagerProvider.get(), singletonCImpl.profileRepositoryProvider.get());

          // An id with no case, such as 95, fails on first get() with an AssertionError carrying
          // that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
