/*
 * Supplies the constant true for the map entry keyed by MapBasemapPrefsViewModel, as a
 * Factory<Boolean> whose get() and static provide() both forward to KeyModule.provide.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class MapBasemapPrefsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MapBasemapPrefsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MapBasemapPrefsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holds the single factory instance, created on the first create() call; JVM class
   * initialization makes that one-time creation thread-safe without locks.
   */
  private static final class InstanceHolder {
    static final MapBasemapPrefsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MapBasemapPrefsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
