/*
 * Builds MapBasemapPrefsViewModel objects from a single AppSettingsRepository provider. create
 * wraps the provider, and get fetches one repository from it on each call and passes it to
 * newInstance. Every get therefore returns a new view model, and the provider decides whether the
 * repository is shared.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MapBasemapPrefsViewModel_Factory implements Factory<MapBasemapPrefsViewModel> {
  private final Provider<AppSettingsRepository> appSettingsProvider;

  private MapBasemapPrefsViewModel_Factory(Provider<AppSettingsRepository> appSettingsProvider) {
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public MapBasemapPrefsViewModel get() {
    return newInstance(appSettingsProvider.get());
  }

  public static MapBasemapPrefsViewModel_Factory create(
      Provider<AppSettingsRepository> appSettingsProvider) {
    return new MapBasemapPrefsViewModel_Factory(appSettingsProvider);
  }

  public static MapBasemapPrefsViewModel newInstance(AppSettingsRepository appSettings) {
    return new MapBasemapPrefsViewModel(appSettings);
  }
}
