/*
 * Builds ProfilePhotoViewModel instances. create() captures providers for the application Context,
 * ProfileRepository and AuthRepository, and get() resolves all three and calls newInstance, which
 * invokes the constructor.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfilePhotoViewModel_Factory implements Factory<ProfilePhotoViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Only stores the providers; nothing is resolved here, so creating the factory is cheap and has
   * no side effects on the dependencies.
   */
  private ProfilePhotoViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public ProfilePhotoViewModel get() {
    // A fresh view model per call, built from values fetched in constructor order: context,
    // profile repository, then auth repository.
    return newInstance(appContextProvider.get(), profileRepositoryProvider.get(), authRepositoryProvider.get());
  }

  public static ProfilePhotoViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new ProfilePhotoViewModel_Factory(appContextProvider, profileRepositoryProvider, authRepositoryProvider);
  }

  /**
   * Static bypass of the providers for callers that already hold the three dependencies; it passes
   * them through unchanged.
   */
  public static ProfilePhotoViewModel newInstance(Context appContext,
      ProfileRepository profileRepository, AuthRepository authRepository) {
    return new ProfilePhotoViewModel(appContext, profileRepository, authRepository);
  }
}
