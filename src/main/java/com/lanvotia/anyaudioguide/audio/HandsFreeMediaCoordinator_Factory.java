/*
 * Supplies HandsFreeMediaCoordinator objects to Dagger from providers of the app settings
 * repository, an ExternalMediaController, an AppAudioFocusController and an AppLogger, with no
 * Context provider. create() stores the four providers. get() resolves them and passes the values
 * to newInstance(), which calls the constructor directly.
 */
package com.lanvotia.anyaudioguide.audio;

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HandsFreeMediaCoordinator_Factory implements Factory<HandsFreeMediaCoordinator> {
  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<ExternalMediaController> externalMediaProvider;

  private final Provider<AppAudioFocusController> appAudioFocusProvider;

  private final Provider<AppLogger> logProvider;

  private HandsFreeMediaCoordinator_Factory(Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ExternalMediaController> externalMediaProvider,
      Provider<AppAudioFocusController> appAudioFocusProvider, Provider<AppLogger> logProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.externalMediaProvider = externalMediaProvider;
    this.appAudioFocusProvider = appAudioFocusProvider;
    this.logProvider = logProvider;
  }

  @Override
  public HandsFreeMediaCoordinator get() {
    // Each call resolves the media controller and the focus controller again. Whether the
    // coordinator shares them with other consumers, such as AudioRecorder, which also takes an
    // AppAudioFocusController, depends on how those providers are scoped.
    return newInstance(appSettingsProvider.get(), externalMediaProvider.get(), appAudioFocusProvider.get(), logProvider.get());
  }

  public static HandsFreeMediaCoordinator_Factory create(
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ExternalMediaController> externalMediaProvider,
      Provider<AppAudioFocusController> appAudioFocusProvider, Provider<AppLogger> logProvider) {
    return new HandsFreeMediaCoordinator_Factory(appSettingsProvider, externalMediaProvider, appAudioFocusProvider, logProvider);
  }

  /**
   * The parameter types are all distinct, so a misordered call does not compile.
   */
  public static HandsFreeMediaCoordinator newInstance(AppSettingsRepository appSettings,
      ExternalMediaController externalMedia, AppAudioFocusController appAudioFocus, AppLogger log) {
    return new HandsFreeMediaCoordinator(appSettings, externalMedia, appAudioFocus, log);
  }
}
