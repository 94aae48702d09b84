/*
 * Registers MapBasemapPrefsViewModel with Hilt under one lazy class key in two maps. BindsModule
 * exposes the view model as a ViewModel, and KeyModule puts true under the same key so the class
 * is recognized as injectable.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MapBasemapPrefsViewModel_HiltModules {
  private MapBasemapPrefsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MapBasemapPrefsViewModel.class)
    public abstract ViewModel binds(MapBasemapPrefsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MapBasemapPrefsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
