/*
 * Supplies ForegroundActivityHolder objects to Dagger through one shared, stateless factory. get()
 * builds a new holder through newInstance() on every call.
 */
package com.lanvotia.anyaudioguide.audio;

import dagger.internal.Factory;

public final class ForegroundActivityHolder_Factory implements Factory<ForegroundActivityHolder> {
  @Override
  public ForegroundActivityHolder get() {
    return newInstance();
  }

  public static ForegroundActivityHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ForegroundActivityHolder newInstance() {
    return new ForegroundActivityHolder();
  }

  /**
   * The JVM creates INSTANCE once, when create() first touches this class.
   */
  private static final class InstanceHolder {
    static final ForegroundActivityHolder_Factory INSTANCE = new ForegroundActivityHolder_Factory();
  }
}
