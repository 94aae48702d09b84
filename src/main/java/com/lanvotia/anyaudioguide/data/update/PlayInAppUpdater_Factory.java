/*
 * Wires PlayInAppUpdater to seven dependencies: a Context, the ForegroundActivityHolder, the
 * AppUpdateStore, the HandsFreeKeepAlive, the guide audio player, the interview audio queue and
 * the logger. create captures the providers, get resolves all seven in constructor order on every
 * call, and newInstance performs the constructor call. The updater thus receives audio and
 * notification collaborators alongside the update store.
 */
package com.lanvotia.anyaudioguide.data.update;

import android.content.Context;

import com.lanvotia.anyaudioguide.audio.ForegroundActivityHolder;
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer;
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlayInAppUpdater_Factory implements Factory<PlayInAppUpdater> {
  private final Provider<Context> contextProvider;

  /**
   * The field is named foregroundActivityProvider, while newInstance names the same argument
   * foregroundActivityHolder. Both refer to the ForegroundActivityHolder, the second constructor
   * argument.
   */
  private final Provider<ForegroundActivityHolder> foregroundActivityProvider;

  /**
   * The same AppUpdateStore type is also handed to AppUpdateCoordinator and UpdateInstallReceiver
   * in this package. Whether they all see one store depends on how the providers are bound.
   */
  private final Provider<AppUpdateStore> storeProvider;

  private final Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider;

  private final Provider<GuideAudioPlayer> guideAudioPlayerProvider;

  private final Provider<InterviewAudioQueue> interviewAudioQueueProvider;

  private final Provider<AppLogger> logProvider;

  private PlayInAppUpdater_Factory(Provider<Context> contextProvider,
      Provider<ForegroundActivityHolder> foregroundActivityProvider,
      Provider<AppUpdateStore> storeProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider,
      Provider<GuideAudioPlayer> guideAudioPlayerProvider,
      Provider<InterviewAudioQueue> interviewAudioQueueProvider, Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.foregroundActivityProvider = foregroundActivityProvider;
    this.storeProvider = storeProvider;
    this.handsFreeKeepAliveProvider = handsFreeKeepAliveProvider;
    this.guideAudioPlayerProvider = guideAudioPlayerProvider;
    this.interviewAudioQueueProvider = interviewAudioQueueProvider;
    this.logProvider = logProvider;
  }

  @Override
  public PlayInAppUpdater get() {
    // All seven providers are asked even if the updater never uses some of them, so any provider
    // that throws makes this whole call fail before construction.
    return newInstance(contextProvider.get(), foregroundActivityProvider.get(), storeProvider.get(), handsFreeKeepAliveProvider.get(), guideAudioPlayerProvider.get(), interviewAudioQueueProvider.get(), logProvider.get());
  }

  public static PlayInAppUpdater_Factory create(Provider<Context> contextProvider,
      Provider<ForegroundActivityHolder> foregroundActivityProvider,
      Provider<AppUpdateStore> storeProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider,
      Provider<GuideAudioPlayer> guideAudioPlayerProvider,
      Provider<InterviewAudioQueue> interviewAudioQueueProvider, Provider<AppLogger> logProvider) {
    return new PlayInAppUpdater_Factory(contextProvider, foregroundActivityProvider, storeProvider, handsFreeKeepAliveProvider, guideAudioPlayerProvider, interviewAudioQueueProvider, logProvider);
  }

  public static PlayInAppUpdater newInstance(Context context,
      ForegroundActivityHolder foregroundActivityHolder, AppUpdateStore store,
      HandsFreeKeepAlive handsFreeKeepAlive, GuideAudioPlayer guideAudioPlayer,
      InterviewAudioQueue interviewAudioQueue, AppLogger log) {
    return new PlayInAppUpdater(context, foregroundActivityHolder, store, handsFreeKeepAlive, guideAudioPlayer, interviewAudioQueue, log);
  }
}
