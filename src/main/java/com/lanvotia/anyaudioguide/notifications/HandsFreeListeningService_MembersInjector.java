/*
 * Fills the guideNotifier, handsFreeKeepAlive and log fields of a HandsFreeListeningService. The
 * create method stores three providers. At injection time, injectMembers reads one value from each
 * provider and hands it to a static setter that assigns the field. The service gets a
 * GuideNotifier directly and another inside the keep-alive, through HandsFreeKeepAlive's
 * constructor. Whether these are the same object depends on how the providers are scoped.
 */
package com.lanvotia.anyaudioguide.notifications;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class HandsFreeListeningService_MembersInjector implements MembersInjector<HandsFreeListeningService> {
  private final Provider<GuideNotifier> guideNotifierProvider;

  private final Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider;

  private final Provider<AppLogger> logProvider;

  private HandsFreeListeningService_MembersInjector(Provider<GuideNotifier> guideNotifierProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider, Provider<AppLogger> logProvider) {
    this.guideNotifierProvider = guideNotifierProvider;
    this.handsFreeKeepAliveProvider = handsFreeKeepAliveProvider;
    this.logProvider = logProvider;
  }

  public static MembersInjector<HandsFreeListeningService> create(
      Provider<GuideNotifier> guideNotifierProvider,
      Provider<HandsFreeKeepAlive> handsFreeKeepAliveProvider, Provider<AppLogger> logProvider) {
    return new HandsFreeListeningService_MembersInjector(guideNotifierProvider, handsFreeKeepAliveProvider, logProvider);
  }

  @Override
  public void injectMembers(HandsFreeListeningService instance) {
    injectGuideNotifier(instance, guideNotifierProvider.get());
    injectHandsFreeKeepAlive(instance, handsFreeKeepAliveProvider.get());
    injectLog(instance, logProvider.get());
  }

  public static void injectGuideNotifier(HandsFreeListeningService instance,
      GuideNotifier guideNotifier) {
    instance.guideNotifier = guideNotifier;
  }

  public static void injectHandsFreeKeepAlive(HandsFreeListeningService instance,
      HandsFreeKeepAlive handsFreeKeepAlive) {
    instance.handsFreeKeepAlive = handsFreeKeepAlive;
  }

  public static void injectLog(HandsFreeListeningService instance, AppLogger log) {
    instance.log = log;
  }
}
