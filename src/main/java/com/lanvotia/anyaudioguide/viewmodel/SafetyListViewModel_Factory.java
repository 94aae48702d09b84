/*
 * Builds SafetyListViewModel objects for Dagger from three providers: an application Context, a
 * UserSafetyRepository and a TripSync. create() wraps the providers in a factory. Each get() reads
 * every provider once and passes the values to newInstance(), which calls the ViewModel
 * constructor, so every call returns a new ViewModel.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository;
import com.lanvotia.anyaudioguide.data.remote.TripSync;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SafetyListViewModel_Factory implements Factory<SafetyListViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<UserSafetyRepository> safetyProvider;

  private final Provider<TripSync> tripSyncProvider;

  private SafetyListViewModel_Factory(Provider<Context> appContextProvider,
      Provider<UserSafetyRepository> safetyProvider, Provider<TripSync> tripSyncProvider) {
    this.appContextProvider = appContextProvider;
    this.safetyProvider = safetyProvider;
    this.tripSyncProvider = tripSyncProvider;
  }

  @Override
  public SafetyListViewModel get() {
    // Java evaluates these arguments left to right, so appContextProvider is asked first and
    // tripSyncProvider last. If one of them throws, the ones after it are never called and no
    // ViewModel is built.
    return newInstance(appContextProvider.get(), safetyProvider.get(), tripSyncProvider.get());
  }

  public static SafetyListViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<UserSafetyRepository> safetyProvider, Provider<TripSync> tripSyncProvider) {
    return new SafetyListViewModel_Factory(appContextProvider, safetyProvider, tripSyncProvider);
  }

  public static SafetyListViewModel newInstance(Context appContext, UserSafetyRepository safety,
      TripSync tripSync) {
    return new SafetyListViewModel(appContext, safety, tripSync);
  }
}
