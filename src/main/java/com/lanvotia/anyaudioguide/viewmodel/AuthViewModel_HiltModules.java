/*
 * Registers AuthViewModel in two Dagger map multibindings, both keyed by its class through
 * @LazyClassKey. KeyModule adds a marker entry that lists the class as injectable. BindsModule
 * adds the instance binding, typed as ViewModel.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AuthViewModel_HiltModules {
  /**
   * Private constructor, because this class only groups the two nested modules and is never
   * instantiated.
   */
  private AuthViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AuthViewModel.class)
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
    @LazyClassKey(AuthViewModel.class)
    public abstract ViewModel binds(AuthViewModel vm);
  }
}
