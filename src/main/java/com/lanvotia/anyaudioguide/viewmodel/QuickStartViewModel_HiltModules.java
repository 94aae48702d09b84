/*
 * Adds QuickStartViewModel to two maps keyed lazily by its class name. BindsModule maps it to the
 * view model under ViewModel, and KeyModule maps it to true so the class appears in the key set.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt modules that register {@link QuickStartViewModel} in the view model map.
 */
public final class QuickStartViewModel_HiltModules {
  private QuickStartViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QuickStartViewModel.class)
    public abstract ViewModel binds(QuickStartViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * A constant true; the key, not the value, is what this entry contributes.
     */
    @Provides
    @IntoMap
    @LazyClassKey(QuickStartViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
