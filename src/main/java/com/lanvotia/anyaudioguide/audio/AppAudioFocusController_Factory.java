/*
 * Supplies AppAudioFocusController objects to Dagger from a Context provider and an AppLogger
 * provider. create() stores the providers. get() reads one value from each and passes both to
 * newInstance(), which calls the constructor directly.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppAudioFocusController_Factory implements Factory<AppAudioFocusController> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLogger> logProvider;

  private AppAudioFocusController_Factory(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AppAudioFocusController get() {
    // Every call constructs a new controller. Whether the Context and logger are shared between
    // calls depends on how those providers are scoped.
    return newInstance(contextProvider.get(), logProvider.get());
  }

  public static AppAudioFocusController_Factory create(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider) {
    return new AppAudioFocusController_Factory(contextProvider, logProvider);
  }

  public static AppAudioFocusController newInstance(Context context, AppLogger log) {
    return new AppAudioFocusController(context, log);
  }
}
