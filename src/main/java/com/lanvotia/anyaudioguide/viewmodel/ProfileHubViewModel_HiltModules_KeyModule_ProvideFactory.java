/*
 * Wraps KeyModule.provide for ProfileHubViewModel as a Factory<Boolean>, reached through create(),
 * which returns one shared instance.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class ProfileHubViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileHubViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileHubViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder delays creating INSTANCE until create() first touches it, and the JVM runs
   * that initialization exactly once.
   */
  private static final class InstanceHolder {
    static final ProfileHubViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileHubViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
