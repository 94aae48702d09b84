/*
 * Declares two Dagger modules keyed by TourMapViewModel's class through LazyClassKey. BindsModule
 * puts TourMapViewModel into a map of ViewModel, and KeyModule puts a true flag into a map of
 * Boolean under the same key.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TourMapViewModel_HiltModules {
  private TourMapViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TourMapViewModel.class)
    public abstract ViewModel binds(TourMapViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TourMapViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
