/*
 * Registers ProfileDetailsViewModel in two Dagger maps, each keyed lazily by its class name.
 * BindsModule maps it to the view model itself, and KeyModule maps it to true so that its key is
 * listed.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt modules that register {@link ProfileDetailsViewModel} in the view model map.
 */
public final class ProfileDetailsViewModel_HiltModules {
  private ProfileDetailsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binding the concrete type to ViewModel lets the map hand the instance out under the common
     * supertype.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ProfileDetailsViewModel.class)
    public abstract ViewModel binds(ProfileDetailsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is a constant true; only the key carries information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ProfileDetailsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
