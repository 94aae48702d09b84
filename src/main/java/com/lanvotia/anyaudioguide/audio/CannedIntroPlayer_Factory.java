/*
 * Supplies CannedIntroPlayer objects to Dagger from providers of a Context, the app settings
 * repository, CannedIntroSync and an AppLogger. create() wraps the four providers without
 * resolving them. get() resolves them and hands the values to newInstance(), which calls the
 * constructor directly and also lets code outside the graph build a player from ready values.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.remote.CannedIntroSync;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CannedIntroPlayer_Factory implements Factory<CannedIntroPlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<CannedIntroSync> cannedSyncProvider;

  private final Provider<AppLogger> logProvider;

  /**
   * Private so construction goes through create(). The providers are only stored, so a failing
   * provider shows up at get() rather than here.
   */
  private CannedIntroPlayer_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<CannedIntroSync> cannedSyncProvider, Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.cannedSyncProvider = cannedSyncProvider;
    this.logProvider = logProvider;
  }

  @Override
  public CannedIntroPlayer get() {
    // Providers are queried left to right: Context, settings, sync, then logger, and a new player
    // results on each call.
    return newInstance(contextProvider.get(), appSettingsProvider.get(), cannedSyncProvider.get(), logProvider.get());
  }

  public static CannedIntroPlayer_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<CannedIntroSync> cannedSyncProvider, Provider<AppLogger> logProvider) {
    return new CannedIntroPlayer_Factory(contextProvider, appSettingsProvider, cannedSyncProvider, logProvider);
  }

  public static CannedIntroPlayer newInstance(Context context, AppSettingsRepository appSettings,
      CannedIntroSync cannedSync, AppLogger log) {
    return new CannedIntroPlayer(context, appSettings, cannedSync, log);
  }
}
