/*
 * Registers CreateTourViewModel in two Dagger map multibindings keyed by its class through
 * @LazyClassKey. KeyModule adds a marker entry that marks the class as injectable. BindsModule
 * adds the instance itself, typed as ViewModel.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CreateTourViewModel_HiltModules {
  /**
   * Private constructor, because this outer class only groups the nested modules.
   */
  private CreateTourViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CreateTourViewModel.class)
    public static boolean provide() {
      // This value is unused, it is just a placeholder to put in the map.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CreateTourViewModel.class)
    public abstract ViewModel binds(CreateTourViewModel vm);
  }
}
