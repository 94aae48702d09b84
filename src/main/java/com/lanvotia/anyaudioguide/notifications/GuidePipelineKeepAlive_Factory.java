/*
 * Builds GuidePipelineKeepAlive objects from a Context and an AppLogger. The create method keeps
 * the two providers. The get method reads each provider once per call and passes the values to
 * newInstance, which calls the constructor, so every get call yields a new object.
 */
package com.lanvotia.anyaudioguide.notifications;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GuidePipelineKeepAlive_Factory implements Factory<GuidePipelineKeepAlive> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLogger> logProvider;

  private GuidePipelineKeepAlive_Factory(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
  }

  @Override
  public GuidePipelineKeepAlive get() {
    return newInstance(contextProvider.get(), logProvider.get());
  }

  public static GuidePipelineKeepAlive_Factory create(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider) {
    return new GuidePipelineKeepAlive_Factory(contextProvider, logProvider);
  }

  /**
   * Takes both dependencies directly, for callers that already hold them.
   */
  public static GuidePipelineKeepAlive newInstance(Context context, AppLogger log) {
    return new GuidePipelineKeepAlive(context, log);
  }
}
