/*
 * Builds TourMapViewModel instances for Dagger from eleven dependency providers. The constructor
 * is private, so create is the way in, and it only stores each Provider. Every get call pulls one
 * value from each provider and passes them to newInstance, which calls the TourMapViewModel
 * constructor directly. No state is kept between calls beyond the stored providers, so each get
 * yields a new view model object.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.app.Application;

import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare;
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient;
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor;
import com.lanvotia.anyaudioguide.data.remote.TourMapApi;
import com.lanvotia.anyaudioguide.data.remote.TripSync;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.map.MapTileCacheRegistry;
import com.lanvotia.anyaudioguide.map.TourRouteCache;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TourMapViewModel_Factory implements Factory<TourMapViewModel> {
  /**
   * Providers are held rather than values, so each dependency is resolved only when get runs, not
   * when the factory is built.
   */
  private final Provider<Application> appProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<TripSync> tripSyncProvider;

  private final Provider<TourMapApi> tourMapApiProvider;

  private final Provider<TourLocationShare> tourLocationShareProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<TripRealtimeClient> tripRealtimeProvider;

  private final Provider<TourRouteCache> routeCacheProvider;

  private final Provider<MapTileCacheRegistry> tileCacheRegistryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Private so that instances come only from create; it stores the providers without calling any
   * of them, so no dependency is resolved here.
   */
  private TourMapViewModel_Factory(Provider<Application> appProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourMapApi> tourMapApiProvider,
      Provider<TourLocationShare> tourLocationShareProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<TripRealtimeClient> tripRealtimeProvider,
      Provider<TourRouteCache> routeCacheProvider,
      Provider<MapTileCacheRegistry> tileCacheRegistryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.appProvider = appProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.tripSyncProvider = tripSyncProvider;
    this.tourMapApiProvider = tourMapApiProvider;
    this.tourLocationShareProvider = tourLocationShareProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.tripRealtimeProvider = tripRealtimeProvider;
    this.routeCacheProvider = routeCacheProvider;
    this.tileCacheRegistryProvider = tileCacheRegistryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public TourMapViewModel get() {
    // Java evaluates arguments left to right, so the providers are called in this order. If one
    // throws, the later providers are not called and no view model is built. Whether two get calls
    // receive the same dependency object depends on each provider's scope, not on this factory.
    return newInstance(appProvider.get(), tripRepositoryProvider.get(), tripSyncProvider.get(), tourMapApiProvider.get(), tourLocationShareProvider.get(), appSettingsProvider.get(), networkMonitorProvider.get(), tripRealtimeProvider.get(), routeCacheProvider.get(), tileCacheRegistryProvider.get(), authRepositoryProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike the KeyModule factories, which share one instance.
   * The providers are passed to the constructor untouched and in the same order.
   */
  public static TourMapViewModel_Factory create(Provider<Application> appProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourMapApi> tourMapApiProvider,
      Provider<TourLocationShare> tourLocationShareProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<TripRealtimeClient> tripRealtimeProvider,
      Provider<TourRouteCache> routeCacheProvider,
      Provider<MapTileCacheRegistry> tileCacheRegistryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new TourMapViewModel_Factory(appProvider, tripRepositoryProvider, tripSyncProvider, tourMapApiProvider, tourLocationShareProvider, appSettingsProvider, networkMonitorProvider, tripRealtimeProvider, routeCacheProvider, tileCacheRegistryProvider, authRepositoryProvider);
  }

  /**
   * Lets callers build the view model from dependencies they have already resolved, without going
   * through providers. The arguments go to the TourMapViewModel constructor in the order received.
   */
  public static TourMapViewModel newInstance(Application app, TripRepository tripRepository,
      TripSync tripSync, TourMapApi tourMapApi, TourLocationShare tourLocationShare,
      AppSettingsRepository appSettings, NetworkMonitor networkMonitor,
      TripRealtimeClient tripRealtime, TourRouteCache routeCache,
      MapTileCacheRegistry tileCacheRegistry, AuthRepository authRepository) {
    return new TourMapViewModel(app, tripRepository, tripSync, tourMapApi, tourLocationShare, appSettings, networkMonitor, tripRealtime, routeCache, tileCacheRegistry, authRepository);
  }
}
