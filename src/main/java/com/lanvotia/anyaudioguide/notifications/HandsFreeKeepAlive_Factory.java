/*
 * Builds HandsFreeKeepAlive objects from a Context, a GuideNotifier and an AppLogger. The create
 * method holds three providers. The get method reads each provider once and passes the values in
 * that order to newInstance, which calls the constructor, so each get returns a new object.
 */
package com.lanvotia.anyaudioguide.notifications;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HandsFreeKeepAlive_Factory implements Factory<HandsFreeKeepAlive> {
  private final Provider<Context> contextProvider;

  private final Provider<GuideNotifier> guideNotifierProvider;

  private final Provider<AppLogger> logProvider;

  private HandsFreeKeepAlive_Factory(Provider<Context> contextProvider,
      Provider<GuideNotifier> guideNotifierProvider, Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.guideNotifierProvider = guideNotifierProvider;
    this.logProvider = logProvider;
  }

  @Override
  public HandsFreeKeepAlive get() {
    // The GuideNotifier is fetched from its provider during this call, so whether it is shared
    // with other users depends on that provider's scope.
    return newInstance(contextProvider.get(), guideNotifierProvider.get(), logProvider.get());
  }

  public static HandsFreeKeepAlive_Factory create(Provider<Context> contextProvider,
      Provider<GuideNotifier> guideNotifierProvider, Provider<AppLogger> logProvider) {
    return new HandsFreeKeepAlive_Factory(contextProvider, guideNotifierProvider, logProvider);
  }

  public static HandsFreeKeepAlive newInstance(Context context, GuideNotifier guideNotifier,
      AppLogger log) {
    return new HandsFreeKeepAlive(context, guideNotifier, log);
  }
}
