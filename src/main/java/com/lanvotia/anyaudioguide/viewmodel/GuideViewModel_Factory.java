/*
 * Builds GuideViewModel objects for a Dagger graph by holding one Provider for each of its
 * forty-one constructor dependencies, from the Android Context through repositories, audio
 * players, realtime sync clients and deep-link handlers to the logger. create wraps the providers
 * in a factory. get pulls one value from each provider and hands them all to newInstance, which
 * calls the GuideViewModel constructor. The factory keeps no view model and no dependency instance
 * between calls, so every get returns a new object. The providers alone decide whether the
 * dependencies inside it are shared or fresh.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer;
import com.lanvotia.anyaudioguide.audio.GpsAlertPlayer;
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer;
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator;
import com.lanvotia.anyaudioguide.audio.HeadsetRecordController;
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer;
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt;
import com.lanvotia.anyaudioguide.audio.StageCuePlayer;
import com.lanvotia.anyaudioguide.audio.VoiceSessionController;
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions;
import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands;
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession;
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink;
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner;
import com.lanvotia.anyaudioguide.data.local.SampleTripLoader;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository;
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync;
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare;
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync;
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient;
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository;
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository;
import com.lanvotia.anyaudioguide.data.remote.GuideApi;
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor;
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync;
import com.lanvotia.anyaudioguide.data.remote.TripSync;
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader;
import com.lanvotia.anyaudioguide.data.repository.GuideRepository;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle;
import com.lanvotia.anyaudioguide.location.LocationTracker;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.notifications.GuideNotifier;
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive;
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Dagger's Factory contract, whose get method is what the graph calls when it needs a
 * GuideViewModel. The class is final and its only constructor is private, so outside code gets an
 * instance through create. Every field is final and assigned once, so a factory's state never
 * changes after construction.
 */
public final class GuideViewModel_Factory implements Factory<GuideViewModel> {
  /**
   * Supplies the Android Context that becomes the first constructor argument. Like every provider
   * field here, it is read only inside get and never at construction time.
   */
  private final Provider<Context> contextProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<GuideRepository> guideRepositoryProvider;

  private final Provider<SampleTripLoader> sampleTripLoaderProvider;

  /**
   * Named voiceSessionProvider but typed as a provider of VoiceSessionController. Its value
   * becomes the fifth argument, which newInstance calls voiceSession.
   */
  private final Provider<VoiceSessionController> voiceSessionProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<GuideApi> guideApiProvider;

  private final Provider<HeadsetRecordController> headsetControllerProvider;

  private final Provider<GuideAudioPlayer> guideAudioPlayerProvider;

  private final Provider<StageCuePlayer> stageCuePlayerProvider;

  private final Provider<GpsAlertPlayer> gpsAlertPlayerProvider;

  /**
   * Supplies the AppSettingsRepository. The same repository type is the only dependency of
   * MapBasemapPrefsViewModel_Factory, and whether both view models receive one instance depends on
   * how it is bound, not on either factory.
   */
  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<LocationTracker> locationTrackerProvider;

  private final Provider<GuideNotifier> guideNotifierProvider;

  private final Provider<TourReminderScheduler> tourReminderSchedulerProvider;

  private final Provider<CannedIntroPlayer> cannedIntroPlayerProvider;

  private final Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider;

  private final Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider;

  private final Provider<ShortSttCoordinator> shortSttCoordinatorProvider;

  private final Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider;

  private final Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider;

  private final Provider<TripRealtimeClient> tripRealtimeProvider;

  private final Provider<TripMessageSync> tripMessageSyncProvider;

  private final Provider<TripSync> tripSyncProvider;

  private final Provider<TourPlaybackSync> tourPlaybackSyncProvider;

  private final Provider<TourLocationShare> tourLocationShareProvider;

  private final Provider<ServerChapterAudioSync> serverChapterAudioProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider;

  private final Provider<TourEngageDeepLink> tourEngageDeepLinkProvider;

  private final Provider<GuideNotificationActions> guideNotificationActionsProvider;

  private final Provider<GuideSessionRemoteCommands> guideSessionRemoteCommandsProvider;

  private final Provider<InterviewForegroundSession> interviewForegroundSessionProvider;

  private final Provider<LocalAccountCacheCleaner> localAccountCacheCleanerProvider;

  private final Provider<ClientConfigRepository> clientConfigProvider;

  private final Provider<GraphicsRepository> graphicsRepositoryProvider;

  private final Provider<UserSafetyRepository> userSafetyProvider;

  private final Provider<ProfileRepository> profileProvider;

  private final Provider<VoiceClipUploader> voiceClipUploaderProvider;

  private final Provider<GuideSoundCycle> guideSoundCycleProvider;

  /**
   * Last in every argument list, so the AppLogger it yields is fetched only after all forty other
   * providers have returned. If any earlier provider throws, this one is never asked.
   */
  private final Provider<AppLogger> logProvider;

  /**
   * Only stores the providers and calls none of them, so creating the factory builds no
   * dependencies and cannot fail because of one. Nothing is checked for null: a null provider is
   * kept as is and only surfaces as a NullPointerException when get reaches it. The parameter
   * order must match create, which forwards its arguments positionally. Because all forty-one
   * provider types differ, a swapped pair fails to compile rather than silently crossing
   * dependencies.
   */
  private GuideViewModel_Factory(Provider<Context> contextProvider,
      Provider<TripRepository> tripRepositoryProvider,
      Provider<GuideRepository> guideRepositoryProvider,
      Provider<SampleTripLoader> sampleTripLoaderProvider,
      Provider<VoiceSessionController> voiceSessionProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<GuideApi> guideApiProvider,
      Provider<HeadsetRecordController> headsetControllerProvider,
      Provider<GuideAudioPlayer> guideAudioPlayerProvider,
      Provider<StageCuePlayer> stageCuePlayerProvider,
      Provider<GpsAlertPlayer> gpsAlertPlayerProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<GuideNotifier> guideNotifierProvider,
      Provider<TourReminderScheduler> tourReminderSchedulerProvider,
      Provider<CannedIntroPlayer> cannedIntroPlayerProvider,
      Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider,
      Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider,
      Provider<ShortSttCoordinator> shortSttCoordinatorProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider,
      Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider,
      Provider<TripRealtimeClient> tripRealtimeProvider,
      Provider<TripMessageSync> tripMessageSyncProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourPlaybackSync> tourPlaybackSyncProvider,
      Provider<TourLocationShare> tourLocationShareProvider,
      Provider<ServerChapterAudioSync> serverChapterAudioProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider,
      Provider<TourEngageDeepLink> tourEngageDeepLinkProvider,
      Provider<GuideNotificationActions> guideNotificationActionsProvider,
      Provider<GuideSessionRemoteCommands> guideSessionRemoteCommandsProvider,
      Provider<InterviewForegroundSession> interviewForegroundSessionProvider,
      Provider<LocalAccountCacheCleaner> localAccountCacheCleanerProvider,
      Provider<ClientConfigRepository> clientConfigProvider,
      Provider<GraphicsRepository> graphicsRepositoryProvider,
      Provider<UserSafetyRepository> userSafetyProvider, Provider<ProfileRepository> profileProvider,
      Provider<VoiceClipUploader> voiceClipUploaderProvider,
      Provider<GuideSoundCycle> guideSoundCycleProvider, Provider<AppLogger> logProvider) {
    // Each assignment copies a parameter into the field of the same name. The fields are final, so
    // leaving one out or assigning one twice is a compile error, which keeps the stored providers
    // in step with the parameter list.
    this.contextProvider = contextProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.guideRepositoryProvider = guideRepositoryProvider;
    this.sampleTripLoaderProvider = sampleTripLoaderProvider;
    this.voiceSessionProvider = voiceSessionProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.guideApiProvider = guideApiProvider;
    this.headsetControllerProvider = headsetControllerProvider;
    this.guideAudioPlayerProvider = guideAudioPlayerProvider;
    this.stageCuePlayerProvider = stageCuePlayerProvider;
    this.gpsAlertPlayerProvider = gpsAlertPlayerProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.locationTrackerProvider = locationTrackerProvider;
    this.guideNotifierProvider = guideNotifierProvider;
    this.tourReminderSchedulerProvider = tourReminderSchedulerProvider;
    this.cannedIntroPlayerProvider = cannedIntroPlayerProvider;
    this.spotifyAuthPromptProvider = spotifyAuthPromptProvider;
    this.speechPresenceAnalyzerProvider = speechPresenceAnalyzerProvider;
    this.shortSttCoordinatorProvider = shortSttCoordinatorProvider;
    this.handsFreeKeepAliveProvider = handsFreeKeepAliveProvider;
    this.handsFreeMediaCoordinatorProvider = handsFreeMediaCoordinatorProvider;
    this.tripRealtimeProvider = tripRealtimeProvider;
    this.tripMessageSyncProvider = tripMessageSyncProvider;
    this.tripSyncProvider = tripSyncProvider;
    this.tourPlaybackSyncProvider = tourPlaybackSyncProvider;
    this.tourLocationShareProvider = tourLocationShareProvider;
    this.serverChapterAudioProvider = serverChapterAudioProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.joinInviteDeepLinkProvider = joinInviteDeepLinkProvider;
    this.tourEngageDeepLinkProvider = tourEngageDeepLinkProvider;
    this.guideNotificationActionsProvider = guideNotificationActionsProvider;
    this.guideSessionRemoteCommandsProvider = guideSessionRemoteCommandsProvider;
    this.interviewForegroundSessionProvider = interviewForegroundSessionProvider;
    this.localAccountCacheCleanerProvider = localAccountCacheCleanerProvider;
    this.clientConfigProvider = clientConfigProvider;
    this.graphicsRepositoryProvider = graphicsRepositoryProvider;
    this.userSafetyProvider = userSafetyProvider;
    this.profileProvider = profileProvider;
    this.voiceClipUploaderProvider = voiceClipUploaderProvider;
    this.guideSoundCycleProvider = guideSoundCycleProvider;
    this.logProvider = logProvider;
  }

  /**
   * Builds a fresh view model on every call by asking each provider for a value and passing the
   * results to newInstance. Nothing is cached: calling get twice yields two distinct
   * GuideViewModel objects and makes eighty-two provider calls, forty-one per view model. Whether
   * those two view models share, say, the same TripRepository depends entirely on how that
   * provider is bound, not on this method.
   */
  @Override
  public GuideViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in field order, from
    // contextProvider to logProvider. If one throws, for example networkMonitorProvider as the
    // sixth, the five before it have already run and the thirty-five after it are never asked. No
    // GuideViewModel is constructed, and the exception propagates to the caller of get.
    return newInstance(contextProvider.get(), tripRepositoryProvider.get(), guideRepositoryProvider.get(), sampleTripLoaderProvider.get(), voiceSessionProvider.get(), networkMonitorProvider.get(), guideApiProvider.get(), headsetControllerProvider.get(), guideAudioPlayerProvider.get(), stageCuePlayerProvider.get(), gpsAlertPlayerProvider.get(), appSettingsProvider.get(), locationTrackerProvider.get(), guideNotifierProvider.get(), tourReminderSchedulerProvider.get(), cannedIntroPlayerProvider.get(), spotifyAuthPromptProvider.get(), speechPresenceAnalyzerProvider.get(), shortSttCoordinatorProvider.get(), handsFreeKeepAliveProvider.get(), handsFreeMediaCoordinatorProvider.get(), tripRealtimeProvider.get(), tripMessageSyncProvider.get(), tripSyncProvider.get(), tourPlaybackSyncProvider.get(), tourLocationShareProvider.get(), serverChapterAudioProvider.get(), authRepositoryProvider.get(), joinInviteDeepLinkProvider.get(), tourEngageDeepLinkProvider.get(), guideNotificationActionsProvider.get(), guideSessionRemoteCommandsProvider.get(), interviewForegroundSessionProvider.get(), localAccountCacheCleanerProvider.get(), clientConfigProvider.get(), graphicsRepositoryProvider.get(), userSafetyProvider.get(), profileProvider.get(), voiceClipUploaderProvider.get(), guideSoundCycleProvider.get(), logProvider.get());
  }

  /**
   * The public way to obtain this factory. Each call returns a new factory wrapping the given
   * providers, with no caching, so two calls with the same providers give two separate factories
   * that behave the same. The argument order must match the private constructor's.
   */
  public static GuideViewModel_Factory create(Provider<Context> contextProvider,
      Provider<TripRepository> tripRepositoryProvider,
      Provider<GuideRepository> guideRepositoryProvider,
      Provider<SampleTripLoader> sampleTripLoaderProvider,
      Provider<VoiceSessionController> voiceSessionProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<GuideApi> guideApiProvider,
      Provider<HeadsetRecordController> headsetControllerProvider,
      Provider<GuideAudioPlayer> guideAudioPlayerProvider,
      Provider<StageCuePlayer> stageCuePlayerProvider,
      Provider<GpsAlertPlayer> gpsAlertPlayerProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<GuideNotifier> guideNotifierProvider,
      Provider<TourReminderScheduler> tourReminderSchedulerProvider,
      Provider<CannedIntroPlayer> cannedIntroPlayerProvider,
      Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider,
      Provider<SpeechPresenceAnalyzer> speechPresenceAnalyzerProvider,
      Provider<ShortSttCoordinator> shortSttCoordinatorProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider,
      Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider,
      Provider<TripRealtimeClient> tripRealtimeProvider,
      Provider<TripMessageSync> tripMessageSyncProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourPlaybackSync> tourPlaybackSyncProvider,
      Provider<TourLocationShare> tourLocationShareProvider,
      Provider<ServerChapterAudioSync> serverChapterAudioProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider,
      Provider<TourEngageDeepLink> tourEngageDeepLinkProvider,
      Provider<GuideNotificationActions> guideNotificationActionsProvider,
      Provider<GuideSessionRemoteCommands> guideSessionRemoteCommandsProvider,
      Provider<InterviewForegroundSession> interviewForegroundSessionProvider,
      Provider<LocalAccountCacheCleaner> localAccountCacheCleanerProvider,
      Provider<ClientConfigRepository> clientConfigProvider,
      Provider<GraphicsRepository> graphicsRepositoryProvider,
      Provider<UserSafetyRepository> userSafetyProvider, Provider<ProfileRepository> profileProvider,
      Provider<VoiceClipUploader> voiceClipUploaderProvider,
      Provider<GuideSoundCycle> guideSoundCycleProvider, Provider<AppLogger> logProvider) {
    // Forwards every provider unchanged and in the same order. No provider is called and no
    // argument is validated here, so a wrong or null provider is only noticed later, inside get.
    return new GuideViewModel_Factory(contextProvider, tripRepositoryProvider, guideRepositoryProvider, sampleTripLoaderProvider, voiceSessionProvider, networkMonitorProvider, guideApiProvider, headsetControllerProvider, guideAudioPlayerProvider, stageCuePlayerProvider, gpsAlertPlayerProvider, appSettingsProvider, locationTrackerProvider, guideNotifierProvider, tourReminderSchedulerProvider, cannedIntroPlayerProvider, spotifyAuthPromptProvider, speechPresenceAnalyzerProvider, shortSttCoordinatorProvider, handsFreeKeepAliveProvider, handsFreeMediaCoordinatorProvider, tripRealtimeProvider, tripMessageSyncProvider, tripSyncProvider, tourPlaybackSyncProvider, tourLocationShareProvider, serverChapterAudioProvider, authRepositoryProvider, joinInviteDeepLinkProvider, tourEngageDeepLinkProvider, guideNotificationActionsProvider, guideSessionRemoteCommandsProvider, interviewForegroundSessionProvider, localAccountCacheCleanerProvider, clientConfigProvider, graphicsRepositoryProvider, userSafetyProvider, profileProvider, voiceClipUploaderProvider, guideSoundCycleProvider, logProvider);
  }

  /**
   * Builds a GuideViewModel straight from ready objects, bypassing the providers. get uses it
   * after resolving them, and any caller that already holds the forty-one dependencies can call it
   * the same way. Each call creates exactly one new view model and keeps no reference to it or to
   * its arguments.
   */
  public static GuideViewModel newInstance(Context context, TripRepository tripRepository,
      GuideRepository guideRepository, SampleTripLoader sampleTripLoader,
      VoiceSessionController voiceSession, NetworkMonitor networkMonitor, GuideApi guideApi,
      HeadsetRecordController headsetController, GuideAudioPlayer guideAudioPlayer,
      StageCuePlayer stageCuePlayer, GpsAlertPlayer gpsAlertPlayer,
      AppSettingsRepository appSettings, LocationTracker locationTracker,
      GuideNotifier guideNotifier, TourReminderScheduler tourReminderScheduler,
      CannedIntroPlayer cannedIntroPlayer, SpotifyAuthPrompt spotifyAuthPrompt,
      SpeechPresenceAnalyzer speechPresenceAnalyzer, ShortSttCoordinator shortSttCoordinator,
      HandsFreeKeepAlive handsFreeKeepAlive,
      HandsFreeMediaCoordinator handsFreeMediaCoordinator, TripRealtimeClient tripRealtime,
      TripMessageSync tripMessageSync, TripSync tripSync, TourPlaybackSync tourPlaybackSync,
      TourLocationShare tourLocationShare, ServerChapterAudioSync serverChapterAudio,
      AuthRepository authRepository, JoinInviteDeepLink joinInviteDeepLink,
      TourEngageDeepLink tourEngageDeepLink, GuideNotificationActions guideNotificationActions,
      GuideSessionRemoteCommands guideSessionRemoteCommands,
      InterviewForegroundSession interviewForegroundSession,
      LocalAccountCacheCleaner localAccountCacheCleaner, ClientConfigRepository clientConfig,
      GraphicsRepository graphicsRepository, UserSafetyRepository userSafety,
      ProfileRepository profile, VoiceClipUploader voiceClipUploader,
      GuideSoundCycle guideSoundCycle, AppLogger log) {
    // Passes the arguments to the GuideViewModel constructor positionally, in the same order as
    // this method's parameters. Adding, removing or reordering a dependency means changing the
    // fields, the constructor, create, get and this call together, since each of them lists the
    // dependencies in that one order.
    return new GuideViewModel(context, tripRepository, guideRepository, sampleTripLoader, voiceSession, networkMonitor, guideApi, headsetController, guideAudioPlayer, stageCuePlayer, gpsAlertPlayer, appSettings, locationTracker, guideNotifier, tourReminderScheduler, cannedIntroPlayer, spotifyAuthPrompt, speechPresenceAnalyzer, shortSttCoordinator, handsFreeKeepAlive, handsFreeMediaCoordinator, tripRealtime, tripMessageSync, tripSync, tourPlaybackSync, tourLocationShare, serverChapterAudio, authRepository, joinInviteDeepLink, tourEngageDeepLink, guideNotificationActions, guideSessionRemoteCommands, interviewForegroundSession, localAccountCacheCleaner, clientConfig, graphicsRepository, userSafety, profile, voiceClipUploader, guideSoundCycle, log);
  }
}
