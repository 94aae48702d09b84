/*
 * Builds TourReminderScheduler objects from five dependencies: a Context, app settings, the trip
 * repository, a GuideNotifier and an AppLogger. The create method stores one provider for each.
 * The get method reads all five at call time and passes them to newInstance in the constructor's
 * parameter order, so each get returns a new scheduler. The scheduler is injected into
 * BootCompletedReceiver and TourReminderReceiver, which also take GuideNotifier and TripRepository
 * providers respectively.
 */
package com.lanvotia.anyaudioguide.notifications;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TourReminderScheduler_Factory implements Factory<TourReminderScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<GuideNotifier> notifierProvider;

  private final Provider<AppLogger> logProvider;

  private TourReminderScheduler_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<GuideNotifier> notifierProvider,
      Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.notifierProvider = notifierProvider;
    this.logProvider = logProvider;
  }

  @Override
  public TourReminderScheduler get() {
    // Providers are read only here, not in create, so building the factory fetches no dependency.
    return newInstance(contextProvider.get(), appSettingsProvider.get(), tripRepositoryProvider.get(), notifierProvider.get(), logProvider.get());
  }

  public static TourReminderScheduler_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<TripRepository> tripRepositoryProvider, Provider<GuideNotifier> notifierProvider,
      Provider<AppLogger> logProvider) {
    return new TourReminderScheduler_Factory(contextProvider, appSettingsProvider, tripRepositoryProvider, notifierProvider, logProvider);
  }

  public static TourReminderScheduler newInstance(Context context,
      AppSettingsRepository appSettings, TripRepository tripRepository, GuideNotifier notifier,
      AppLogger log) {
    return new TourReminderScheduler(context, appSettings, tripRepository, notifier, log);
  }
}
