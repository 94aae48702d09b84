/*
 * Dagger factory for the KeyModule entry. It is a stateless singleton, created on first use
 * through a holder class, and its get() boxes the constant true returned by
 * SafetyListViewModel_HiltModules.KeyModule.provide().
 */
package com.lanvotia.anyaudioguide.viewmodel;

import dagger.internal.Factory;

public final class SafetyListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SafetyListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SafetyListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SafetyListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SafetyListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
