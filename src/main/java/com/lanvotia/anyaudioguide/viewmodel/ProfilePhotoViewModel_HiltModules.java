/*
 * Places ProfilePhotoViewModel into Dagger's ViewModel map and into a boolean key map, both keyed
 * lazily by the class name. The two modules must use the same key so the two maps stay in step.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt modules that register {@link ProfilePhotoViewModel} in the view model map.
 */
public final class ProfilePhotoViewModel_HiltModules {
  private ProfilePhotoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps the concrete view model to ViewModel, so lookups by class return it as the common
     * supertype.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ProfilePhotoViewModel.class)
    public abstract ViewModel binds(ProfilePhotoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns true unconditionally; the map entry records only that this class is registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ProfilePhotoViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
