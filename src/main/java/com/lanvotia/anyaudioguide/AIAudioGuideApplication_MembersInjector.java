/*
 * Copies thirteen dependencies from the singleton graph into AIAudioGuideApplication's fields. The
 * singleton component builds this class with create, passing one Provider per field. injectMembers
 * then calls get on each provider in declaration order and passes the result to a public static
 * setter. The setters are static and public, so a component can also assign a single field without
 * going through injectMembers. Each get may build its object and that object's own dependencies at
 * that moment, so first-time construction follows the order listed in injectMembers.
 */
package com.lanvotia.anyaudioguide;

import com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine;
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager;
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore;
import com.lanvotia.anyaudioguide.data.auth.AuthRepository;
import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.profile.AccountRepository;
import com.lanvotia.anyaudioguide.data.realtime.RealtimeSession;
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository;
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator;
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator;
import com.lanvotia.anyaudioguide.notifications.GuideNotifier;
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Fills the application's @Inject fields. Each inject method is a plain field write, so the
 * fields stay unset until Hilt_AIAudioGuideApplication.onCreate has run.
 */
public final class AIAudioGuideApplication_MembersInjector implements MembersInjector<AIAudioGuideApplication> {
  /**
   * One provider per injected field. Each provider is named after the field it fills with
   * "Provider" added, e.g. clientConfigProvider fills clientConfig of type ClientConfigRepository.
   */
  private final Provider<GuideNotifier> guideNotifierProvider;

  private final Provider<TourReminderScheduler> tourReminderSchedulerProvider;

  private final Provider<RealtimeSession> realtimeSessionProvider;

  private final Provider<ClientConfigRepository> clientConfigProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<ShortSttPackManager> shortSttPackManagerProvider;

  private final Provider<SherpaShortSttEngine> sherpaShortSttEngineProvider;

  private final Provider<LanguagePackCoordinator> languagePackCoordinatorProvider;

  private final Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider;

  private final Provider<PlayBillingClient> playBillingClientProvider;

  private final Provider<AcquisitionStore> acquisitionStoreProvider;

  /**
   * Private so that create is the only way in. The constructor only stores the providers, so no
   * dependency is built until injectMembers runs.
   */
  private AIAudioGuideApplication_MembersInjector(Provider<GuideNotifier> guideNotifierProvider, Provider<TourReminderScheduler> tourReminderSchedulerProvider, Provider<RealtimeSession> realtimeSessionProvider, Provider<ClientConfigRepository> clientConfigProvider, Provider<AppSettingsRepository> appSettingsProvider, Provider<AuthRepository> authRepositoryProvider, Provider<AccountRepository> accountRepositoryProvider, Provider<ShortSttPackManager> shortSttPackManagerProvider, Provider<SherpaShortSttEngine> sherpaShortSttEngineProvider, Provider<LanguagePackCoordinator> languagePackCoordinatorProvider, Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider, Provider<PlayBillingClient> playBillingClientProvider, Provider<AcquisitionStore> acquisitionStoreProvider) {
    this.guideNotifierProvider = guideNotifierProvider;
    this.tourReminderSchedulerProvider = tourReminderSchedulerProvider;
    this.realtimeSessionProvider = realtimeSessionProvider;
    this.clientConfigProvider = clientConfigProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.shortSttPackManagerProvider = shortSttPackManagerProvider;
    this.sherpaShortSttEngineProvider = sherpaShortSttEngineProvider;
    this.languagePackCoordinatorProvider = languagePackCoordinatorProvider;
    this.appUpdateCoordinatorProvider = appUpdateCoordinatorProvider;
    this.playBillingClientProvider = playBillingClientProvider;
    this.acquisitionStoreProvider = acquisitionStoreProvider;
  }

  @Override
  public void injectMembers(AIAudioGuideApplication instance) {
    // The first get in the chain, so a failure while building GuideNotifier leaves all thirteen
    // fields unset, and a later failure leaves the earlier fields set.
    injectGuideNotifier(instance, guideNotifierProvider.get());
    injectTourReminderScheduler(instance, tourReminderSchedulerProvider.get());
    injectRealtimeSession(instance, realtimeSessionProvider.get());
    injectClientConfig(instance, clientConfigProvider.get());
    injectAppSettings(instance, appSettingsProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectShortSttPackManager(instance, shortSttPackManagerProvider.get());
    injectSherpaShortSttEngine(instance, sherpaShortSttEngineProvider.get());
    injectLanguagePackCoordinator(instance, languagePackCoordinatorProvider.get());
    injectAppUpdateCoordinator(instance, appUpdateCoordinatorProvider.get());
    injectPlayBillingClient(instance, playBillingClientProvider.get());
    injectAcquisitionStore(instance, acquisitionStoreProvider.get());
  }

  /**
   * Each parameter has a distinct Provider type, so passing arguments in the wrong order fails to
   * compile rather than filling the wrong field.
   */
  public static MembersInjector<AIAudioGuideApplication> create(Provider<GuideNotifier> guideNotifierProvider, Provider<TourReminderScheduler> tourReminderSchedulerProvider, Provider<RealtimeSession> realtimeSessionProvider, Provider<ClientConfigRepository> clientConfigProvider, Provider<AppSettingsRepository> appSettingsProvider, Provider<AuthRepository> authRepositoryProvider, Provider<AccountRepository> accountRepositoryProvider, Provider<ShortSttPackManager> shortSttPackManagerProvider, Provider<SherpaShortSttEngine> sherpaShortSttEngineProvider, Provider<LanguagePackCoordinator> languagePackCoordinatorProvider, Provider<AppUpdateCoordinator> appUpdateCoordinatorProvider, Provider<PlayBillingClient> playBillingClientProvider, Provider<AcquisitionStore> acquisitionStoreProvider) {
    return new AIAudioGuideApplication_MembersInjector(guideNotifierProvider, tourReminderSchedulerProvider, realtimeSessionProvider, clientConfigProvider, appSettingsProvider, authRepositoryProvider, accountRepositoryProvider, shortSttPackManagerProvider, sherpaShortSttEngineProvider, languagePackCoordinatorProvider, appUpdateCoordinatorProvider, playBillingClientProvider, acquisitionStoreProvider);
  }

  /**
   * A direct field write: AIAudioGuideApplication must keep this field at least package-visible,
   * or this setter stops compiling. The same holds for every setter below.
   */
  public static void injectGuideNotifier(AIAudioGuideApplication instance, GuideNotifier guideNotifier) {
    instance.guideNotifier = guideNotifier;
  }

  public static void injectTourReminderScheduler(AIAudioGuideApplication instance, TourReminderScheduler tourReminderScheduler) {
    instance.tourReminderScheduler = tourReminderScheduler;
  }

  public static void injectRealtimeSession(AIAudioGuideApplication instance, RealtimeSession realtimeSession) {
    instance.realtimeSession = realtimeSession;
  }

  public static void injectClientConfig(AIAudioGuideApplication instance, ClientConfigRepository clientConfig) {
    instance.clientConfig = clientConfig;
  }

  public static void injectAppSettings(AIAudioGuideApplication instance, AppSettingsRepository appSettings) {
    instance.appSettings = appSettings;
  }

  public static void injectAuthRepository(AIAudioGuideApplication instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectAccountRepository(AIAudioGuideApplication instance, AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectShortSttPackManager(AIAudioGuideApplication instance, ShortSttPackManager shortSttPackManager) {
    instance.shortSttPackManager = shortSttPackManager;
  }

  public static void injectSherpaShortSttEngine(AIAudioGuideApplication instance, SherpaShortSttEngine sherpaShortSttEngine) {
    instance.sherpaShortSttEngine = sherpaShortSttEngine;
  }

  public static void injectLanguagePackCoordinator(AIAudioGuideApplication instance, LanguagePackCoordinator languagePackCoordinator) {
    instance.languagePackCoordinator = languagePackCoordinator;
  }

  public static void injectAppUpdateCoordinator(AIAudioGuideApplication instance, AppUpdateCoordinator appUpdateCoordinator) {
    instance.appUpdateCoordinator = appUpdateCoordinator;
  }

  public static void injectPlayBillingClient(AIAudioGuideApplication instance, PlayBillingClient playBillingClient) {
    instance.playBillingClient = playBillingClient;
  }

  /**
   * Last of the thirteen setters; injectMembers calls it after the billing client has been
   * obtained.
   */
  public static void injectAcquisitionStore(AIAudioGuideApplication instance, AcquisitionStore acquisitionStore) {
    instance.acquisitionStore = acquisitionStore;
  }
}
