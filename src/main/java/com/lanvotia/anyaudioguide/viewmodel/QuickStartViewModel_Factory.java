/*
 * Builds QuickStartViewModel instances from seven providers: context, trip repository, trip sync,
 * tour map API, location tracker, destinations repository and logger. create() stores them, and
 * get() resolves each one in that order and passes the results to newInstance, which calls the
 * constructor.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository;
import com.lanvotia.anyaudioguide.data.remote.TourMapApi;
import com.lanvotia.anyaudioguide.data.remote.TripSync;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.location.LocationTracker;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class QuickStartViewModel_Factory implements Factory<QuickStartViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<TripSync> tripSyncProvider;

  private final Provider<TourMapApi> tourMapApiProvider;

  private final Provider<LocationTracker> locationTrackerProvider;

  private final Provider<DestinationsRepository> destinationsRepositoryProvider;

  /**
   * Supplies the AppLogger that the view model receives under the parameter name log.
   */
  private final Provider<AppLogger> logProvider;

  /**
   * Private, so instances come only from create(); the seven providers are kept unresolved so that
   * the dependencies are looked up per get() call.
   */
  private QuickStartViewModel_Factory(Provider<Context> contextProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourMapApi> tourMapApiProvider, Provider<LocationTracker> locationTrackerProvider,
      Provider<DestinationsRepository> destinationsRepositoryProvider,
      Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.tripSyncProvider = tripSyncProvider;
    this.tourMapApiProvider = tourMapApiProvider;
    this.locationTrackerProvider = locationTrackerProvider;
    this.destinationsRepositoryProvider = destinationsRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public QuickStartViewModel get() {
    // Resolves all seven providers before the constructor runs; if one throws, for example while
    // building the location tracker, no view model is created and the exception reaches the
    // caller.
    return newInstance(contextProvider.get(), tripRepositoryProvider.get(), tripSyncProvider.get(), tourMapApiProvider.get(), locationTrackerProvider.get(), destinationsRepositoryProvider.get(), logProvider.get());
  }

  public static QuickStartViewModel_Factory create(Provider<Context> contextProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<TripSync> tripSyncProvider,
      Provider<TourMapApi> tourMapApiProvider, Provider<LocationTracker> locationTrackerProvider,
      Provider<DestinationsRepository> destinationsRepositoryProvider,
      Provider<AppLogger> logProvider) {
    return new QuickStartViewModel_Factory(contextProvider, tripRepositoryProvider, tripSyncProvider, tourMapApiProvider, locationTrackerProvider, destinationsRepositoryProvider, logProvider);
  }

  /**
   * Static, so code holding the seven dependencies can build the view model directly; the argument
   * order must match the constructor exactly.
   */
  public static QuickStartViewModel newInstance(Context context, TripRepository tripRepository,
      TripSync tripSync, TourMapApi tourMapApi, LocationTracker locationTracker,
      DestinationsRepository destinationsRepository, AppLogger log) {
    return new QuickStartViewModel(context, tripRepository, tripSync, tourMapApi, locationTracker, destinationsRepository, log);
  }
}
