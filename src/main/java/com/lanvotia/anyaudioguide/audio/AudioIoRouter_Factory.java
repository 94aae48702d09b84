/*
 * Supplies AudioIoRouter objects to Dagger from providers of a Context, the app settings
 * repository and an AppLogger. create() wraps the three providers. get() resolves them in argument
 * order and passes the values to newInstance(), which calls the constructor and also serves
 * callers that already hold the values.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioIoRouter_Factory implements Factory<AudioIoRouter> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AppLogger> logProvider;

  private AudioIoRouter_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider, Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AudioIoRouter get() {
    // Java evaluates arguments left to right, so the Context provider is queried first and the
    // logger last, and each call yields a new router.
    return newInstance(contextProvider.get(), appSettingsProvider.get(), logProvider.get());
  }

  public static AudioIoRouter_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider, Provider<AppLogger> logProvider) {
    return new AudioIoRouter_Factory(contextProvider, appSettingsProvider, logProvider);
  }

  public static AudioIoRouter newInstance(Context context, AppSettingsRepository appSettings,
      AppLogger log) {
    return new AudioIoRouter(context, appSettings, log);
  }
}
