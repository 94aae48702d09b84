/*
 * Fills the scheduler, notifier and log fields of a BootCompletedReceiver from three Dagger
 * providers. The create method stores the providers. At injection time, injectMembers asks each
 * provider for an instance and hands it to a static setter, which writes the field directly. The
 * static setters can also be called on their own with values the caller already holds.
 */
package com.lanvotia.anyaudioguide.notifications;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class BootCompletedReceiver_MembersInjector implements MembersInjector<BootCompletedReceiver> {
  private final Provider<TourReminderScheduler> schedulerProvider;

  private final Provider<GuideNotifier> notifierProvider;

  private final Provider<AppLogger> logProvider;

  private BootCompletedReceiver_MembersInjector(Provider<TourReminderScheduler> schedulerProvider,
      Provider<GuideNotifier> notifierProvider, Provider<AppLogger> logProvider) {
    this.schedulerProvider = schedulerProvider;
    this.notifierProvider = notifierProvider;
    this.logProvider = logProvider;
  }

  public static MembersInjector<BootCompletedReceiver> create(
      Provider<TourReminderScheduler> schedulerProvider, Provider<GuideNotifier> notifierProvider,
      Provider<AppLogger> logProvider) {
    return new BootCompletedReceiver_MembersInjector(schedulerProvider, notifierProvider, logProvider);
  }

  @Override
  public void injectMembers(BootCompletedReceiver instance) {
    injectScheduler(instance, schedulerProvider.get());
    injectNotifier(instance, notifierProvider.get());
    injectLog(instance, logProvider.get());
  }

  public static void injectScheduler(BootCompletedReceiver instance,
      TourReminderScheduler scheduler) {
    instance.scheduler = scheduler;
  }

  public static void injectNotifier(BootCompletedReceiver instance, GuideNotifier notifier) {
    instance.notifier = notifier;
  }

  public static void injectLog(BootCompletedReceiver instance, AppLogger log) {
    instance.log = log;
  }
}
