/*
 * Supplies AccountViewModel instances to Dagger from eleven providers: app context, account and
 * profile repositories, authentication, auth deep links, biometric login, passkeys and four
 * identity-token clients. create only stores the providers; get resolves each one and hands the
 * results to newInstance, which calls the view model constructor. Each get therefore builds a new
 * view model, while whether a dependency object is shared between view models is decided by its
 * provider.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager;
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient;
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.PasskeyRepository;
import com.lanvotia.anyaudioguide.data.profile.AccountRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  /**
   * Fields hold providers rather than resolved values, so no dependency is fetched until get runs.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AuthDeepLink> authDeepLinkProvider;

  private final Provider<BiometricLoginManager> biometricLoginManagerProvider;

  private final Provider<PasskeyRepository> passkeyRepositoryProvider;

  private final Provider<GoogleIdTokenClient> googleIdTokenClientProvider;

  private final Provider<AppleIdTokenClient> appleIdTokenClientProvider;

  private final Provider<FacebookTokenClient> facebookTokenClientProvider;

  private final Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider;

  /**
   * Private, so instances come only through create. All eleven parameters have distinct types, so
   * passing them in the wrong order fails to compile rather than miswiring a dependency.
   */
  private AccountViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<AuthDeepLink> authDeepLinkProvider,
      Provider<BiometricLoginManager> biometricLoginManagerProvider,
      Provider<PasskeyRepository> passkeyRepositoryProvider,
      Provider<GoogleIdTokenClient> googleIdTokenClientProvider,
      Provider<AppleIdTokenClient> appleIdTokenClientProvider,
      Provider<FacebookTokenClient> facebookTokenClientProvider,
      Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider) {
    this.appContextProvider = appContextProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.authDeepLinkProvider = authDeepLinkProvider;
    this.biometricLoginManagerProvider = biometricLoginManagerProvider;
    this.passkeyRepositoryProvider = passkeyRepositoryProvider;
    this.googleIdTokenClientProvider = googleIdTokenClientProvider;
    this.appleIdTokenClientProvider = appleIdTokenClientProvider;
    this.facebookTokenClientProvider = facebookTokenClientProvider;
    this.microsoftIdTokenClientProvider = microsoftIdTokenClientProvider;
  }

  @Override
  public AccountViewModel get() {
    // Java evaluates these arguments left to right, so providers are resolved in constructor
    // parameter order; if one throws, the ones after it are never called and no view model is
    // built.
    return newInstance(appContextProvider.get(), accountRepositoryProvider.get(), profileRepositoryProvider.get(), authRepositoryProvider.get(), authDeepLinkProvider.get(), biometricLoginManagerProvider.get(), passkeyRepositoryProvider.get(), googleIdTokenClientProvider.get(), appleIdTokenClientProvider.get(), facebookTokenClientProvider.get(), microsoftIdTokenClientProvider.get());
  }

  /**
   * Static entry point for building the factory; it wraps the providers and resolves none of them,
   * so it is cheap and has no side effects on the dependencies.
   */
  public static AccountViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<AuthDeepLink> authDeepLinkProvider,
      Provider<BiometricLoginManager> biometricLoginManagerProvider,
      Provider<PasskeyRepository> passkeyRepositoryProvider,
      Provider<GoogleIdTokenClient> googleIdTokenClientProvider,
      Provider<AppleIdTokenClient> appleIdTokenClientProvider,
      Provider<FacebookTokenClient> facebookTokenClientProvider,
      Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider) {
    return new AccountViewModel_Factory(appContextProvider, accountRepositoryProvider, profileRepositoryProvider, authRepositoryProvider, authDeepLinkProvider, biometricLoginManagerProvider, passkeyRepositoryProvider, googleIdTokenClientProvider, appleIdTokenClientProvider, facebookTokenClientProvider, microsoftIdTokenClientProvider);
  }

  /**
   * Builds the view model from dependencies that are already resolved, bypassing the providers.
   * get routes through here as well, so both paths construct it with the same argument mapping.
   */
  public static AccountViewModel newInstance(Context appContext,
      AccountRepository accountRepository, ProfileRepository profileRepository,
      AuthRepository authRepository, AuthDeepLink authDeepLink,
      BiometricLoginManager biometricLoginManager, PasskeyRepository passkeyRepository,
      GoogleIdTokenClient googleIdTokenClient, AppleIdTokenClient appleIdTokenClient,
      FacebookTokenClient facebookTokenClient, MicrosoftIdTokenClient microsoftIdTokenClient) {
    return new AccountViewModel(appContext, accountRepository, profileRepository, authRepository, authDeepLink, biometricLoginManager, passkeyRepository, googleIdTokenClient, appleIdTokenClient, facebookTokenClient, microsoftIdTokenClient);
  }
}
