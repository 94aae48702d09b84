/*
 * Exposes KeyModule.provide for ProfilePhotoViewModel as a Factory<Boolean> with a single shared
 * instance.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class ProfilePhotoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfilePhotoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfilePhotoViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialization-on-demand holder: INSTANCE is built once, on first access from create(), with
   * thread safety from JVM class loading.
   */
  private static final class InstanceHolder {
    static final ProfilePhotoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfilePhotoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
