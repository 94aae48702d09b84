/*
 * Supplies HeadsetRecordController objects to Dagger through one shared factory with no
 * dependencies, and every get() constructs a new controller.
 */
package com.lanvotia.anyaudioguide.audio;

import dagger.internal.Factory;

public final class HeadsetRecordController_Factory implements Factory<HeadsetRecordController> {
  @Override
  public HeadsetRecordController get() {
    return newInstance();
  }

  public static HeadsetRecordController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HeadsetRecordController newInstance() {
    return new HeadsetRecordController();
  }

  /**
   * The JVM initializes this once, on the first create() call.
   */
  private static final class InstanceHolder {
    static final HeadsetRecordController_Factory INSTANCE = new HeadsetRecordController_Factory();
  }
}
