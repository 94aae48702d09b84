/*
 * Fills the guideNotifier and log fields of a GuidePipelineService. The create method keeps the
 * two providers it is given. At injection time, injectMembers reads a value from each provider and
 * passes it to the matching static setter, which assigns the field on the instance.
 */
package com.lanvotia.anyaudioguide.notifications;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GuidePipelineService_MembersInjector implements MembersInjector<GuidePipelineService> {
  private final Provider<GuideNotifier> guideNotifierProvider;

  private final Provider<AppLogger> logProvider;

  private GuidePipelineService_MembersInjector(Provider<GuideNotifier> guideNotifierProvider,
      Provider<AppLogger> logProvider) {
    this.guideNotifierProvider = guideNotifierProvider;
    this.logProvider = logProvider;
  }

  public static MembersInjector<GuidePipelineService> create(
      Provider<GuideNotifier> guideNotifierProvider, Provider<AppLogger> logProvider) {
    return new GuidePipelineService_MembersInjector(guideNotifierProvider, logProvider);
  }

  @Override
  public void injectMembers(GuidePipelineService instance) {
    injectGuideNotifier(instance, guideNotifierProvider.get());
    injectLog(instance, logProvider.get());
  }

  public static void injectGuideNotifier(GuidePipelineService instance,
      GuideNotifier guideNotifier) {
    instance.guideNotifier = guideNotifier;
  }

  public static void injectLog(GuidePipelineService instance, AppLogger log) {
    instance.log = log;
  }
}
