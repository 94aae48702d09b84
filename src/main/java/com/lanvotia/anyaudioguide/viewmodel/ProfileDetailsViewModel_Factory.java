/*
 * Builds ProfileDetailsViewModel instances from three providers. create() stores the providers
 * once, and each get() pulls a Context, a ProfileRepository and an AuthRepository from them and
 * passes them to newInstance, which calls the constructor.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileDetailsViewModel_Factory implements Factory<ProfileDetailsViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Private, so instances come only from create(); the providers are stored, not invoked, so no
   * dependency is resolved until get() runs.
   */
  private ProfileDetailsViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public ProfileDetailsViewModel get() {
    // Each call asks every provider again and builds a new view model; the argument order must
    // match the ProfileDetailsViewModel constructor, or the types will not line up.
    return newInstance(appContextProvider.get(), profileRepositoryProvider.get(), authRepositoryProvider.get());
  }

  public static ProfileDetailsViewModel_Factory create(
      Provider<Context> appContextProvider, Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new ProfileDetailsViewModel_Factory(appContextProvider, profileRepositoryProvider, authRepositoryProvider);
  }

  /**
   * Static, so code that already holds the three dependencies can build the view model without
   * going through providers.
   */
  public static ProfileDetailsViewModel newInstance(Context appContext,
      ProfileRepository profileRepository, AuthRepository authRepository) {
    return new ProfileDetailsViewModel(appContext, profileRepository, authRepository);
  }
}
