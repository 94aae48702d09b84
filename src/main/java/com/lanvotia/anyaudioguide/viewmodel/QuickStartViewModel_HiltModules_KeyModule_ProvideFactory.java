/*
 * Turns KeyModule.provide for QuickStartViewModel into a Factory<Boolean>, with create() returning
 * one shared instance.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class QuickStartViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QuickStartViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QuickStartViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holds the lone instance, built when create() first reads it; JVM class initialization
   * guarantees it is created once.
   */
  private static final class InstanceHolder {
    static final QuickStartViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QuickStartViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
