/*
 * Builds CreateTourViewModel instances for Dagger. It keeps one Provider for each of the 21
 * constructor dependencies and resolves all of them on every get() call. create() builds the
 * factory from those providers, and get() collects one value from each. It then forwards them to
 * newInstance(), the sole caller of the CreateTourViewModel constructor. No state is held beyond
 * the providers, so sharing of repositories, audio controllers or trackers between view models is
 * decided by each provider's scope. The parameter order in the constructor, create(), get() and
 * newInstance() must stay aligned with the CreateTourViewModel constructor.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator;
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue;
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt;
import com.lanvotia.anyaudioguide.audio.VoiceSessionController;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository;
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository;
import com.lanvotia.anyaudioguide.data.remote.GuideApi;
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor;
import com.lanvotia.anyaudioguide.data.remote.TourMapApi;
import com.lanvotia.anyaudioguide.data.remote.TripSync;
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle;
import com.lanvotia.anyaudioguide.location.LocationTracker;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Each get() yields a new CreateTourViewModel; the factory itself never caches one.
 */
public final class CreateTourViewModel_Factory implements Factory<CreateTourViewModel> {
  /**
   * Supplies the Context passed as the first constructor argument.
   */
  private final Provider<Context> contextProvider;

  private final Provider<InterviewRepository> interviewRepositoryProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  /**
   * Holds a VoiceSessionController provider even though the field name drops the type suffix; its
   * value becomes the voiceSession parameter.
   */
  private final Provider<VoiceSessionController> voiceSessionProvider;

  private final Provider<InterviewAudioQueue> interviewAudioQueueProvider;

  private final Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<GuideApi> guideApiProvider;

  private final Provider<TripSync> tripSyncProvider;

  private final Provider<TourMapApi> tourMapApiProvider;

  private final Provider<GraphicsRepository> graphicsRepositoryProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider;

  private final Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider;

  private final Provider<InterviewForegroundSession> interviewForegroundSessionProvider;

  private final Provider<LocationTracker> locationTrackerProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  /**
   * Supplies a ClientConfigRepository, passed to the constructor as the clientConfig parameter.
   */
  private final Provider<ClientConfigRepository> clientConfigProvider;

  private final Provider<GuideSoundCycle> guideSoundCycleProvider;

  /**
   * Supplies the logger, which is the last of the 21 constructor arguments.
   */
  private final Provider<AppLogger> logProvider;

  /**
   * Private so that construction goes through create(); the parameter list mirrors create() one
   * for one.
   */
  private CreateTourViewModel_Factory(Provider<Context> contextProvider,
      Provider<InterviewRepository> interviewRepositoryProvider,
      Provider<TripRepository> tripRepositoryProvider,
      Provider<VoiceSessionController> voiceSessionProvider,
      Provider<InterviewAudioQueue> interviewAudioQueueProvider,
      Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<GuideApi> guideApiProvider,
      Provider<TripSync> tripSyncProvider, Provider<TourMapApi> tourMapApiProvider,
      Provider<GraphicsRepository> graphicsRepositoryProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider,
      Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider,
      Provider<InterviewForegroundSession> interviewForegroundSessionProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<ClientConfigRepository> clientConfigProvider,
      Provider<GuideSoundCycle> guideSoundCycleProvider, Provider<AppLogger> logProvider) {
    // Only provider references are kept, and none is invoked here, so no repository, API client or
    // audio component is built until get() runs.
    this.contextProvider = contextProvider;
    this.interviewRepositoryProvider = interviewRepositoryProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.voiceSessionProvider = voiceSessionProvider;
    this.interviewAudioQueueProvider = interviewAudioQueueProvider;
    this.spotifyAuthPromptProvider = spotifyAuthPromptProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.guideApiProvider = guideApiProvider;
    this.tripSyncProvider = tripSyncProvider;
    this.tourMapApiProvider = tourMapApiProvider;
    this.graphicsRepositoryProvider = graphicsRepositoryProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.handsFreeKeepAliveProvider = handsFreeKeepAliveProvider;
    this.handsFreeMediaCoordinatorProvider = handsFreeMediaCoordinatorProvider;
    this.interviewForegroundSessionProvider = interviewForegroundSessionProvider;
    this.locationTrackerProvider = locationTrackerProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.clientConfigProvider = clientConfigProvider;
    this.guideSoundCycleProvider = guideSoundCycleProvider;
    this.logProvider = logProvider;
  }

  /**
   * Resolves all 21 providers on every call, so repeated calls return distinct view models that
   * share only what the providers themselves share.
   */
  @Override
  public CreateTourViewModel get() {
    // The arguments are evaluated left to right, so the providers are called in parameter order;
    // if one of them throws, the providers after it are skipped and nothing is constructed.
    return newInstance(contextProvider.get(), interviewRepositoryProvider.get(), tripRepositoryProvider.get(), voiceSessionProvider.get(), interviewAudioQueueProvider.get(), spotifyAuthPromptProvider.get(), networkMonitorProvider.get(), guideApiProvider.get(), tripSyncProvider.get(), tourMapApiProvider.get(), graphicsRepositoryProvider.get(), appSettingsProvider.get(), handsFreeKeepAliveProvider.get(), handsFreeMediaCoordinatorProvider.get(), interviewForegroundSessionProvider.get(), locationTrackerProvider.get(), authRepositoryProvider.get(), profileRepositoryProvider.get(), clientConfigProvider.get(), guideSoundCycleProvider.get(), logProvider.get());
  }

  /**
   * Static entry point used by Dagger component code to get this factory; it only forwards the
   * providers to the private constructor.
   */
  public static CreateTourViewModel_Factory create(Provider<Context> contextProvider,
      Provider<InterviewRepository> interviewRepositoryProvider,
      Provider<TripRepository> tripRepositoryProvider,
      Provider<VoiceSessionController> voiceSessionProvider,
      Provider<InterviewAudioQueue> interviewAudioQueueProvider,
      Provider<SpotifyAuthPrompt> spotifyAuthPromptProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<GuideApi> guideApiProvider,
      Provider<TripSync> tripSyncProvider, Provider<TourMapApi> tourMapApiProvider,
      Provider<GraphicsRepository> graphicsRepositoryProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider,
      Provider<HandsFreeMediaCoordinator> handsFreeMediaCoordinatorProvider,
      Provider<InterviewForegroundSession> interviewForegroundSessionProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<ClientConfigRepository> clientConfigProvider,
      Provider<GuideSoundCycle> guideSoundCycleProvider, Provider<AppLogger> logProvider) {
    // Keeps the providers in the same order they arrive; several share no type with their
    // neighbours, but a reordering between two providers of the same type would still compile.
    return new CreateTourViewModel_Factory(contextProvider, interviewRepositoryProvider, tripRepositoryProvider, voiceSessionProvider, interviewAudioQueueProvider, spotifyAuthPromptProvider, networkMonitorProvider, guideApiProvider, tripSyncProvider, tourMapApiProvider, graphicsRepositoryProvider, appSettingsProvider, handsFreeKeepAliveProvider, handsFreeMediaCoordinatorProvider, interviewForegroundSessionProvider, locationTrackerProvider, authRepositoryProvider, profileRepositoryProvider, clientConfigProvider, guideSoundCycleProvider, logProvider);
  }

  /**
   * Builds a CreateTourViewModel directly from already resolved dependencies, bypassing the
   * providers; it adds no validation of its own.
   */
  public static CreateTourViewModel newInstance(Context context,
      InterviewRepository interviewRepository, TripRepository tripRepository,
      VoiceSessionController voiceSession, InterviewAudioQueue interviewAudioQueue,
      SpotifyAuthPrompt spotifyAuthPrompt, NetworkMonitor networkMonitor, GuideApi guideApi,
      TripSync tripSync, TourMapApi tourMapApi, GraphicsRepository graphicsRepository,
      AppSettingsRepository appSettings, HandsFreeKeepAlive handsFreeKeepAlive,
      HandsFreeMediaCoordinator handsFreeMediaCoordinator,
      InterviewForegroundSession interviewForegroundSession, LocationTracker locationTracker,
      AuthRepository authRepository, ProfileRepository profileRepository,
      ClientConfigRepository clientConfig, GuideSoundCycle guideSoundCycle, AppLogger log) {
    return new CreateTourViewModel(context, interviewRepository, tripRepository, voiceSession, interviewAudioQueue, spotifyAuthPrompt, networkMonitor, guideApi, tripSync, tourMapApi, graphicsRepository, appSettings, handsFreeKeepAlive, handsFreeMediaCoordinator, interviewForegroundSession, locationTracker, authRepository, profileRepository, clientConfig, guideSoundCycle, log);
  }
}
