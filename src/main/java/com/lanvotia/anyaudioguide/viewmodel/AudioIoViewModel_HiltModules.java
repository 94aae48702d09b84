/*
 * Registers AudioIoViewModel in Dagger map multibindings under a lazy class key. BindsModule maps
 * the key to the view model typed as ViewModel, and KeyModule maps the same key to a boolean.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AudioIoViewModel_HiltModules {
  private AudioIoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AudioIoViewModel.class)
    public abstract ViewModel binds(AudioIoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AudioIoViewModel.class)
    public static boolean provide() {
      // The value is constant, so this entry carries information only through its class key.
      return true;
    }
  }
}
