/*
 * Builds ProfileHubViewModel instances from nine dependency providers covering context, profile,
 * account, auth, biometric login, passkeys, Google ID tokens, billing and user safety. create()
 * stores the providers, get() resolves each one and hands the results to newInstance, and
 * newInstance calls the nine-argument constructor. No provider is called at construction, so a
 * dependency that fails to build shows up only when get() runs.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager;
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.PasskeyRepository;
import com.lanvotia.anyaudioguide.data.billing.BillingRepository;
import com.lanvotia.anyaudioguide.data.profile.AccountRepository;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileHubViewModel_Factory implements Factory<ProfileHubViewModel> {
  /**
   * Providers are kept as fields rather than resolved values so every get() asks for the
   * dependencies again; whether that yields new or shared objects is decided by each provider, not
   * here.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<BiometricLoginManager> biometricLoginManagerProvider;

  private final Provider<PasskeyRepository> passkeyRepositoryProvider;

  private final Provider<GoogleIdTokenClient> googleIdTokenClientProvider;

  private final Provider<BillingRepository> billingRepositoryProvider;

  private final Provider<UserSafetyRepository> userSafetyProvider;

  /**
   * Private, so the only way in is create(); each argument goes to the field of the same role, and
   * the nine positions must stay in the same order as in create() and newInstance.
   */
  private ProfileHubViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<BiometricLoginManager> biometricLoginManagerProvider,
      Provider<PasskeyRepository> passkeyRepositoryProvider,
      Provider<GoogleIdTokenClient> googleIdTokenClientProvider,
      Provider<BillingRepository> billingRepositoryProvider,
      Provider<UserSafetyRepository> userSafetyProvider) {
    this.appContextProvider = appContextProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.biometricLoginManagerProvider = biometricLoginManagerProvider;
    this.passkeyRepositoryProvider = passkeyRepositoryProvider;
    this.googleIdTokenClientProvider = googleIdTokenClientProvider;
    this.billingRepositoryProvider = billingRepositoryProvider;
    this.userSafetyProvider = userSafetyProvider;
  }

  @Override
  public ProfileHubViewModel get() {
    // Resolves the providers left to right, context first and user safety last, then builds a new
    // view model; an exception thrown by any provider leaves get() before the constructor runs.
    return newInstance(appContextProvider.get(), profileRepositoryProvider.get(), accountRepositoryProvider.get(), authRepositoryProvider.get(), biometricLoginManagerProvider.get(), passkeyRepositoryProvider.get(), googleIdTokenClientProvider.get(), billingRepositoryProvider.get(), userSafetyProvider.get());
  }

  /**
   * Static entry point used to wire the factory; it does not check its arguments, so a null
   * provider fails only when get() calls it.
   */
  public static ProfileHubViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<BiometricLoginManager> biometricLoginManagerProvider,
      Provider<PasskeyRepository> passkeyRepositoryProvider,
      Provider<GoogleIdTokenClient> googleIdTokenClientProvider,
      Provider<BillingRepository> billingRepositoryProvider,
      Provider<UserSafetyRepository> userSafetyProvider) {
    return new ProfileHubViewModel_Factory(appContextProvider, profileRepositoryProvider, accountRepositoryProvider, authRepositoryProvider, biometricLoginManagerProvider, passkeyRepositoryProvider, googleIdTokenClientProvider, billingRepositoryProvider, userSafetyProvider);
  }

  /**
   * Lets callers that already hold all nine dependencies build the view model directly; the
   * parameters pass straight to the constructor in the same order.
   */
  public static ProfileHubViewModel newInstance(Context appContext,
      ProfileRepository profileRepository, AccountRepository accountRepository,
      AuthRepository authRepository, BiometricLoginManager biometricLoginManager,
      PasskeyRepository passkeyRepository, GoogleIdTokenClient googleIdTokenClient,
      BillingRepository billingRepository, UserSafetyRepository userSafety) {
    return new ProfileHubViewModel(appContext, profileRepository, accountRepository, authRepository, biometricLoginManager, passkeyRepository, googleIdTokenClient, billingRepository, userSafety);
  }
}
