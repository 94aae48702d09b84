/*
 * Supplies GpsAlertPlayer objects to Dagger from a Context provider and an app settings repository
 * provider. create() stores the providers. get() resolves both and passes them to newInstance(),
 * which calls the constructor directly and serves callers that already hold the values.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GpsAlertPlayer_Factory implements Factory<GpsAlertPlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private GpsAlertPlayer_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public GpsAlertPlayer get() {
    // A new player is built per call, with the Context resolved before the settings.
    return newInstance(contextProvider.get(), appSettingsProvider.get());
  }

  public static GpsAlertPlayer_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider) {
    return new GpsAlertPlayer_Factory(contextProvider, appSettingsProvider);
  }

  public static GpsAlertPlayer newInstance(Context context, AppSettingsRepository appSettings) {
    return new GpsAlertPlayer(context, appSettings);
  }
}
