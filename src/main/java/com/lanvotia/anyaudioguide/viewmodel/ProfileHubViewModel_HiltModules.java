/*
 * Registers ProfileHubViewModel under its lazily loaded class key in two maps. BindsModule puts
 * the view model itself into the ViewModel map, and KeyModule puts true into a boolean map that
 * marks the key as present.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt modules that register {@link ProfileHubViewModel} in the view model map.
 */
public final class ProfileHubViewModel_HiltModules {
  private ProfileHubViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileHubViewModel.class)
    public abstract ViewModel binds(ProfileHubViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always true; the entry exists only so the key set contains this class.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ProfileHubViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
