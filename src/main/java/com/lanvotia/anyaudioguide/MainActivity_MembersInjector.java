/*
 * Copies twelve dependencies from the activity component into MainActivity's fields. create stores
 * one Provider per field. injectMembers calls get on each in declaration order and passes the
 * result to a public static setter, which is a plain field write. Because the activity component
 * is the one calling this, each provider can hand out activity-scoped objects as well as singleton
 * ones.
 */
package com.lanvotia.anyaudioguide;

import com.lanvotia.anyaudioguide.audio.ForegroundActivityHolder;
import com.lanvotia.anyaudioguide.audio.HeadsetRecordController;
import com.lanvotia.anyaudioguide.audio.InlineAudioPlayer;
import com.lanvotia.anyaudioguide.audio.SpotifyAuthBridge;
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore;
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink;
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions;
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink;
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Fills MainActivity's @Inject fields. The activity component calls these when Hilt_MainActivity
 * injects the activity, as soon as its context is available (before onCreate).
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * One provider per injected field; the field names do not always echo the type. For example,
   * foregroundActivityProvider fills foregroundActivity of type ForegroundActivityHolder, and
   * logProvider fills log of type AppLogger.
   */
  private final Provider<HeadsetRecordController> headsetControllerProvider;

  private final Provider<InlineAudioPlayer> inlineAudioPlayerProvider;

  private final Provider<ForegroundActivityHolder> foregroundActivityProvider;

  private final Provider<SpotifyAuthBridge> spotifyAuthProvider;

  private final Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider;

  private final Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider;

  private final Provider<TourEngageDeepLink> tourEngageDeepLinkProvider;

  private final Provider<GuideNotificationActions> guideNotificationActionsProvider;

  private final Provider<AuthDeepLink> authDeepLinkProvider;

  private final Provider<AcquisitionStore> acquisitionStoreProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AppLogger> logProvider;

  /**
   * Only stores the providers; nothing is built until injectMembers asks for it.
   */
  private MainActivity_MembersInjector(Provider<HeadsetRecordController> headsetControllerProvider, Provider<InlineAudioPlayer> inlineAudioPlayerProvider, Provider<ForegroundActivityHolder> foregroundActivityProvider, Provider<SpotifyAuthBridge> spotifyAuthProvider, Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider, Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider, Provider<TourEngageDeepLink> tourEngageDeepLinkProvider, Provider<GuideNotificationActions> guideNotificationActionsProvider, Provider<AuthDeepLink> authDeepLinkProvider, Provider<AcquisitionStore> acquisitionStoreProvider, Provider<AppSettingsRepository> appSettingsProvider, Provider<AppLogger> logProvider) {
    this.headsetControllerProvider = headsetControllerProvider;
    this.inlineAudioPlayerProvider = inlineAudioPlayerProvider;
    this.foregroundActivityProvider = foregroundActivityProvider;
    this.spotifyAuthProvider = spotifyAuthProvider;
    this.handsFreeKeepAliveProvider = handsFreeKeepAliveProvider;
    this.joinInviteDeepLinkProvider = joinInviteDeepLinkProvider;
    this.tourEngageDeepLinkProvider = tourEngageDeepLinkProvider;
    this.guideNotificationActionsProvider = guideNotificationActionsProvider;
    this.authDeepLinkProvider = authDeepLinkProvider;
    this.acquisitionStoreProvider = acquisitionStoreProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.logProvider = logProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Runs before the activity's onCreate, so MainActivity can use headsetController and every
    // later field from onCreate onward, but not in its constructor.
    injectHeadsetController(instance, headsetControllerProvider.get());
    injectInlineAudioPlayer(instance, inlineAudioPlayerProvider.get());
    injectForegroundActivity(instance, foregroundActivityProvider.get());
    injectSpotifyAuth(instance, spotifyAuthProvider.get());
    injectHandsFreeKeepAlive(instance, handsFreeKeepAliveProvider.get());
    injectJoinInviteDeepLink(instance, joinInviteDeepLinkProvider.get());
    injectTourEngageDeepLink(instance, tourEngageDeepLinkProvider.get());
    injectGuideNotificationActions(instance, guideNotificationActionsProvider.get());
    injectAuthDeepLink(instance, authDeepLinkProvider.get());
    injectAcquisitionStore(instance, acquisitionStoreProvider.get());
    injectAppSettings(instance, appSettingsProvider.get());
    // Last write; if any earlier get throws, this field and the ones between stay unset.
    injectLog(instance, logProvider.get());
  }

  /**
   * Each parameter has a distinct Provider type, so misordered arguments fail to compile instead
   * of filling the wrong field.
   */
  public static MembersInjector<MainActivity> create(Provider<HeadsetRecordController> headsetControllerProvider, Provider<InlineAudioPlayer> inlineAudioPlayerProvider, Provider<ForegroundActivityHolder> foregroundActivityProvider, Provider<SpotifyAuthBridge> spotifyAuthProvider, Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider, Provider<JoinInviteDeepLink> joinInviteDeepLinkProvider, Provider<TourEngageDeepLink> tourEngageDeepLinkProvider, Provider<GuideNotificationActions> guideNotificationActionsProvider, Provider<AuthDeepLink> authDeepLinkProvider, Provider<AcquisitionStore> acquisitionStoreProvider, Provider<AppSettingsRepository> appSettingsProvider, Provider<AppLogger> logProvider) {
    return new MainActivity_MembersInjector(headsetControllerProvider, inlineAudioPlayerProvider, foregroundActivityProvider, spotifyAuthProvider, handsFreeKeepAliveProvider, joinInviteDeepLinkProvider, tourEngageDeepLinkProvider, guideNotificationActionsProvider, authDeepLinkProvider, acquisitionStoreProvider, appSettingsProvider, logProvider);
  }

  /**
   * Writes the field directly, so MainActivity must keep it at least package-visible. The same
   * holds for each setter below.
   */
  public static void injectHeadsetController(MainActivity instance, HeadsetRecordController headsetController) {
    instance.headsetController = headsetController;
  }

  public static void injectInlineAudioPlayer(MainActivity instance, InlineAudioPlayer inlineAudioPlayer) {
    instance.inlineAudioPlayer = inlineAudioPlayer;
  }

  public static void injectForegroundActivity(MainActivity instance, ForegroundActivityHolder foregroundActivity) {
    instance.foregroundActivity = foregroundActivity;
  }

  public static void injectSpotifyAuth(MainActivity instance, SpotifyAuthBridge spotifyAuth) {
    instance.spotifyAuth = spotifyAuth;
  }

  public static void injectHandsFreeKeepAlive(MainActivity instance, HandsFreeKeepAlive handsFreeKeepAlive) {
    instance.handsFreeKeepAlive = handsFreeKeepAlive;
  }

  public static void injectJoinInviteDeepLink(MainActivity instance, JoinInviteDeepLink joinInviteDeepLink) {
    instance.joinInviteDeepLink = joinInviteDeepLink;
  }

  public static void injectTourEngageDeepLink(MainActivity instance, TourEngageDeepLink tourEngageDeepLink) {
    instance.tourEngageDeepLink = tourEngageDeepLink;
  }

  public static void injectGuideNotificationActions(MainActivity instance, GuideNotificationActions guideNotificationActions) {
    instance.guideNotificationActions = guideNotificationActions;
  }

  public static void injectAuthDeepLink(MainActivity instance, AuthDeepLink authDeepLink) {
    instance.authDeepLink = authDeepLink;
  }

  public static void injectAcquisitionStore(MainActivity instance, AcquisitionStore acquisitionStore) {
    instance.acquisitionStore = acquisitionStore;
  }

  public static void injectAppSettings(MainActivity instance, AppSettingsRepository appSettings) {
    instance.appSettings = appSettings;
  }

  /**
   * The field is named log, not logger; code in MainActivity refers to it by that name.
   */
  public static void injectLog(MainActivity instance, AppLogger log) {
    instance.log = log;
  }
}
