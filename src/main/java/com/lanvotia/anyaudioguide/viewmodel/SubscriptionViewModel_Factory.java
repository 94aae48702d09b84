/*
 * Creates SubscriptionViewModel objects for Dagger from four providers: an application Context, a
 * BillingRepository, a ProfileRepository and a PlayBillingClient. create() wraps them in a
 * factory. Each get() reads every provider once and passes the values to newInstance(), which
 * calls the ViewModel constructor and returns a fresh instance.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.billing.BillingRepository;
import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SubscriptionViewModel_Factory implements Factory<SubscriptionViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<BillingRepository> billingProvider;

  private final Provider<ProfileRepository> profileProvider;

  private final Provider<PlayBillingClient> playBillingProvider;

  private SubscriptionViewModel_Factory(Provider<Context> appContextProvider,
      Provider<BillingRepository> billingProvider, Provider<ProfileRepository> profileProvider,
      Provider<PlayBillingClient> playBillingProvider) {
    this.appContextProvider = appContextProvider;
    this.billingProvider = billingProvider;
    this.profileProvider = profileProvider;
    this.playBillingProvider = playBillingProvider;
  }

  @Override
  public SubscriptionViewModel get() {
    // Providers are queried left to right, the Context first and the PlayBillingClient last. If
    // one throws, those after it are skipped and nothing is built.
    return newInstance(appContextProvider.get(), billingProvider.get(), profileProvider.get(), playBillingProvider.get());
  }

  public static SubscriptionViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<BillingRepository> billingProvider, Provider<ProfileRepository> profileProvider,
      Provider<PlayBillingClient> playBillingProvider) {
    return new SubscriptionViewModel_Factory(appContextProvider, billingProvider, profileProvider, playBillingProvider);
  }

  /**
   * Direct constructor call with already-resolved values. Its argument order matches both get()
   * and the SubscriptionViewModel constructor.
   */
  public static SubscriptionViewModel newInstance(Context appContext, BillingRepository billing,
      ProfileRepository profile, PlayBillingClient playBilling) {
    return new SubscriptionViewModel(appContext, billing, profile, playBilling);
  }
}
