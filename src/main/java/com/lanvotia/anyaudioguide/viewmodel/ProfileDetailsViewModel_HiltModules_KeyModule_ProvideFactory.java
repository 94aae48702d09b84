/*
 * Supplies true for the map entry keyed by ProfileDetailsViewModel, as a shared Factory<Boolean>
 * that defers to KeyModule.provide.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class ProfileDetailsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileDetailsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileDetailsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the single instance is built on first use by create(), and JVM class
   * initialization rules make this thread-safe.
   */
  private static final class InstanceHolder {
    static final ProfileDetailsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileDetailsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
