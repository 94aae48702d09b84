/*
 * Fills the tripRepository, scheduler and log fields of a TourReminderReceiver from three Dagger
 * providers. The create method saves the providers. When a receiver is injected, injectMembers
 * fetches one value from each provider and passes it to a static setter that writes the field
 * directly.
 */
package com.lanvotia.anyaudioguide.notifications;

import com.lanvotia.anyaudioguide.data.repository.TripRepository;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class TourReminderReceiver_MembersInjector implements MembersInjector<TourReminderReceiver> {
  private final Provider<TripRepository> tripRepositoryProvider;

  private final Provider<TourReminderScheduler> schedulerProvider;

  private final Provider<AppLogger> logProvider;

  private TourReminderReceiver_MembersInjector(Provider<TripRepository> tripRepositoryProvider,
      Provider<TourReminderScheduler> schedulerProvider, Provider<AppLogger> logProvider) {
    this.tripRepositoryProvider = tripRepositoryProvider;
    this.schedulerProvider = schedulerProvider;
    this.logProvider = logProvider;
  }

  public static MembersInjector<TourReminderReceiver> create(
      Provider<TripRepository> tripRepositoryProvider,
      Provider<TourReminderScheduler> schedulerProvider, Provider<AppLogger> logProvider) {
    return new TourReminderReceiver_MembersInjector(tripRepositoryProvider, schedulerProvider, logProvider);
  }

  @Override
  public void injectMembers(TourReminderReceiver instance) {
    injectTripRepository(instance, tripRepositoryProvider.get());
    injectScheduler(instance, schedulerProvider.get());
    injectLog(instance, logProvider.get());
  }

  /**
   * Each static setter assigns a single field and can be called on its own with a caller's value,
   * without any provider.
   */
  public static void injectTripRepository(TourReminderReceiver instance,
      TripRepository tripRepository) {
    instance.tripRepository = tripRepository;
  }

  public static void injectScheduler(TourReminderReceiver instance, TourReminderScheduler scheduler
      ) {
    instance.scheduler = scheduler;
  }

  public static void injectLog(TourReminderReceiver instance, AppLogger log) {
    instance.log = log;
  }
}
