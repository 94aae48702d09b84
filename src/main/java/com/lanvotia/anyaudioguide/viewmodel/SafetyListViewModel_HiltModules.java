/*
 * Registers SafetyListViewModel in two Dagger map multibindings keyed by its class name. KeyModule
 * adds an entry whose value is always true, marking the class as present. BindsModule adds the
 * entry that exposes the instance as the base ViewModel type.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt modules that register this ViewModel in the ViewModel multibinding map.
 */
public final class SafetyListViewModel_HiltModules {
  private SafetyListViewModel_HiltModules() {}

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(SafetyListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(SafetyListViewModel.class)
    public abstract ViewModel binds(SafetyListViewModel vm);
  }
}
