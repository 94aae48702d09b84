/*
 * Builds AppUpdateViewModel instances for Dagger: get resolves a coordinator from the stored
 * provider and passes it to newInstance, which calls the constructor.
 */
package com.lanvotia.anyaudioguide.ui.update;

import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<AppUpdateCoordinator> coordinatorProvider;

  private AppUpdateViewModel_Factory(Provider<AppUpdateCoordinator> coordinatorProvider) {
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // Each call builds a new view model; the coordinator is fetched fresh from the provider every
    // time, and whether it is shared is decided by that provider.
    return newInstance(coordinatorProvider.get());
  }

  public static AppUpdateViewModel_Factory create(
      Provider<AppUpdateCoordinator> coordinatorProvider) {
    return new AppUpdateViewModel_Factory(coordinatorProvider);
  }

  public static AppUpdateViewModel newInstance(AppUpdateCoordinator coordinator) {
    return new AppUpdateViewModel(coordinator);
  }
}
