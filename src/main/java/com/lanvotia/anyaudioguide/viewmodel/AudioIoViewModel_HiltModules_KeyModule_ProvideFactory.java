/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. create hands back one shared instance
 * from a nested holder class, which the JVM initializes on first access, and get boxes the
 * constant true on each call.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class AudioIoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AudioIoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AudioIoViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AudioIoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AudioIoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
