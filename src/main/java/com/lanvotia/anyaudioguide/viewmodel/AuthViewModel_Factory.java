/*
 * Builds AuthViewModel instances for Dagger. It holds one Provider for each of the 17 constructor
 * dependencies and resolves all of them on every get() call. create() wraps a set of providers
 * into a factory, and get() pulls one value from each provider. It then hands those values to
 * newInstance(), the only place that calls the AuthViewModel constructor. The factory holds no
 * state apart from the providers, so whether two view models share a repository or client depends
 * on how each provider is scoped. The order of the parameters in the constructor, create(), get()
 * and newInstance() must match the AuthViewModel constructor exactly.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore;
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager;
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore;
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient;
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient;
import com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient;
import com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient;
import com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator;
import com.lanvotia.anyaudioguide.logging.AppLogger;
import com.lanvotia.anyaudioguide.notifications.GuideNotifier;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Factory<AuthViewModel>, so any code that wants an AuthViewModel receives a fresh
 * instance per get() call rather than a cached one.
 */
public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  /**
   * Supplies the Context that becomes the first AuthViewModel constructor argument.
   */
  private final Provider<Context> appContextProvider;

  /**
   * The remaining provider fields each map to exactly one constructor parameter, in the same order
   * as declared here.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<GoogleIdTokenClient> googleIdTokenClientProvider;

  private final Provider<AppleIdTokenClient> appleIdTokenClientProvider;

  private final Provider<FacebookTokenClient> facebookTokenClientProvider;

  private final Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider;

  private final Provider<CreateSignalsStore> createSignalsStoreProvider;

  private final Provider<AcquisitionStore> acquisitionStoreProvider;

  private final Provider<PlayIntegrityClient> playIntegrityClientProvider;

  private final Provider<SignupCaptchaClient> signupCaptchaClientProvider;

  private final Provider<AuthDeepLink> authDeepLinkProvider;

  private final Provider<BiometricLoginManager> biometricLoginManagerProvider;

  private final Provider<VerifyWaitClient> verifyWaitClientProvider;

  private final Provider<GuideNotifier> guideNotifierProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<LanguagePackCoordinator> languagePackCoordinatorProvider;

  /**
   * Supplies the logger, which is the last constructor argument.
   */
  private final Provider<AppLogger> logProvider;

  /**
   * Private so that instances come only through create(), which takes the same 17 providers in the
   * same order.
   */
  private AuthViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<GoogleIdTokenClient> googleIdTokenClientProvider,
      Provider<AppleIdTokenClient> appleIdTokenClientProvider,
      Provider<FacebookTokenClient> facebookTokenClientProvider,
      Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider,
      Provider<CreateSignalsStore> createSignalsStoreProvider,
      Provider<AcquisitionStore> acquisitionStoreProvider,
      Provider<PlayIntegrityClient> playIntegrityClientProvider,
      Provider<SignupCaptchaClient> signupCaptchaClientProvider,
      Provider<AuthDeepLink> authDeepLinkProvider,
      Provider<BiometricLoginManager> biometricLoginManagerProvider,
      Provider<VerifyWaitClient> verifyWaitClientProvider,
      Provider<GuideNotifier> guideNotifierProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LanguagePackCoordinator> languagePackCoordinatorProvider,
      Provider<AppLogger> logProvider) {
    // Only provider references are stored here and none of them is invoked, so building the
    // factory creates no dependency objects; all resolution is deferred until get().
    this.appContextProvider = appContextProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.googleIdTokenClientProvider = googleIdTokenClientProvider;
    this.appleIdTokenClientProvider = appleIdTokenClientProvider;
    this.facebookTokenClientProvider = facebookTokenClientProvider;
    this.microsoftIdTokenClientProvider = microsoftIdTokenClientProvider;
    this.createSignalsStoreProvider = createSignalsStoreProvider;
    this.acquisitionStoreProvider = acquisitionStoreProvider;
    this.playIntegrityClientProvider = playIntegrityClientProvider;
    this.signupCaptchaClientProvider = signupCaptchaClientProvider;
    this.authDeepLinkProvider = authDeepLinkProvider;
    this.biometricLoginManagerProvider = biometricLoginManagerProvider;
    this.verifyWaitClientProvider = verifyWaitClientProvider;
    this.guideNotifierProvider = guideNotifierProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.languagePackCoordinatorProvider = languagePackCoordinatorProvider;
    this.logProvider = logProvider;
  }

  /**
   * Resolves every provider on each call, so two calls give two separate AuthViewModel objects.
   */
  @Override
  public AuthViewModel get() {
    // Java evaluates the arguments left to right, so the providers are asked in parameter order;
    // if one of them throws, the providers after it are never called and no view model is built.
    return newInstance(appContextProvider.get(), authRepositoryProvider.get(), googleIdTokenClientProvider.get(), appleIdTokenClientProvider.get(), facebookTokenClientProvider.get(), microsoftIdTokenClientProvider.get(), createSignalsStoreProvider.get(), acquisitionStoreProvider.get(), playIntegrityClientProvider.get(), signupCaptchaClientProvider.get(), authDeepLinkProvider.get(), biometricLoginManagerProvider.get(), verifyWaitClientProvider.get(), guideNotifierProvider.get(), appSettingsProvider.get(), languagePackCoordinatorProvider.get(), logProvider.get());
  }

  /**
   * Static entry point that Dagger component code uses to obtain this factory; it adds no checks
   * and only forwards to the private constructor.
   */
  public static AuthViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<GoogleIdTokenClient> googleIdTokenClientProvider,
      Provider<AppleIdTokenClient> appleIdTokenClientProvider,
      Provider<FacebookTokenClient> facebookTokenClientProvider,
      Provider<MicrosoftIdTokenClient> microsoftIdTokenClientProvider,
      Provider<CreateSignalsStore> createSignalsStoreProvider,
      Provider<AcquisitionStore> acquisitionStoreProvider,
      Provider<PlayIntegrityClient> playIntegrityClientProvider,
      Provider<SignupCaptchaClient> signupCaptchaClientProvider,
      Provider<AuthDeepLink> authDeepLinkProvider,
      Provider<BiometricLoginManager> biometricLoginManagerProvider,
      Provider<VerifyWaitClient> verifyWaitClientProvider,
      Provider<GuideNotifier> guideNotifierProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LanguagePackCoordinator> languagePackCoordinatorProvider,
      Provider<AppLogger> logProvider) {
    // Passes the providers through unchanged and in the same order; swapping two of the same type
    // would compile but wire the wrong dependency.
    return new AuthViewModel_Factory(appContextProvider, authRepositoryProvider, googleIdTokenClientProvider, appleIdTokenClientProvider, facebookTokenClientProvider, microsoftIdTokenClientProvider, createSignalsStoreProvider, acquisitionStoreProvider, playIntegrityClientProvider, signupCaptchaClientProvider, authDeepLinkProvider, biometricLoginManagerProvider, verifyWaitClientProvider, guideNotifierProvider, appSettingsProvider, languagePackCoordinatorProvider, logProvider);
  }

  /**
   * Lets callers that already hold resolved dependencies build an AuthViewModel without going
   * through providers; the arguments are passed straight to the constructor without null checks
   * here.
   */
  public static AuthViewModel newInstance(Context appContext, AuthRepository authRepository,
      GoogleIdTokenClient googleIdTokenClient, AppleIdTokenClient appleIdTokenClient,
      FacebookTokenClient facebookTokenClient, MicrosoftIdTokenClient microsoftIdTokenClient,
      CreateSignalsStore createSignalsStore, AcquisitionStore acquisitionStore,
      PlayIntegrityClient playIntegrityClient, SignupCaptchaClient signupCaptchaClient,
      AuthDeepLink authDeepLink, BiometricLoginManager biometricLoginManager,
      VerifyWaitClient verifyWaitClient, GuideNotifier guideNotifier, AppSettingsRepository appSettings,
      LanguagePackCoordinator languagePackCoordinator, AppLogger log) {
    return new AuthViewModel(appContext, authRepository, googleIdTokenClient, appleIdTokenClient, facebookTokenClient, microsoftIdTokenClient, createSignalsStore, acquisitionStore, playIntegrityClient, signupCaptchaClient, authDeepLink, biometricLoginManager, verifyWaitClient, guideNotifier, appSettings, languagePackCoordinator, log);
  }
}
