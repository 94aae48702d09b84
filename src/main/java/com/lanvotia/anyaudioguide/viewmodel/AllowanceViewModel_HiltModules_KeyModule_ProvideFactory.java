/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create hands back one shared instance
 * from a nested holder class, which the JVM initializes on first access, and get boxes the
 * constant true on each call.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class AllowanceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AllowanceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AllowanceViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AllowanceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AllowanceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
