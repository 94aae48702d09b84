/*
 * Adapts KeyModule.provide into a Dagger Factory of Boolean. get and provide both return true via
 * TourMapViewModel_HiltModules.KeyModule, and create always returns one shared instance.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class TourMapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TourMapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TourMapViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder class delays building the shared instance until create first touches it; the JVM
   * initializes it once.
   */
  private static final class InstanceHolder {
    static final TourMapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TourMapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
