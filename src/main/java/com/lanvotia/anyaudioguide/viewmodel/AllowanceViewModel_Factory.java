/*
 * Creates AllowanceViewModel instances for Dagger from three providers: an Android Context, the
 * profile repository and the billing client. get resolves them and passes them to newInstance, so
 * each call produces a new view model. create is the only way to build the factory, since the
 * constructor is private.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient;
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AllowanceViewModel_Factory implements Factory<AllowanceViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ProfileRepository> profileProvider;

  private final Provider<PlayBillingClient> playBillingProvider;

  private AllowanceViewModel_Factory(Provider<Context> contextProvider,
      Provider<ProfileRepository> profileProvider, Provider<PlayBillingClient> playBillingProvider) {
    this.contextProvider = contextProvider;
    this.profileProvider = profileProvider;
    this.playBillingProvider = playBillingProvider;
  }

  @Override
  public AllowanceViewModel get() {
    // Arguments resolve left to right: context, then profile, then billing. A provider that throws
    // stops construction before the view model exists.
    return newInstance(contextProvider.get(), profileProvider.get(), playBillingProvider.get());
  }

  public static AllowanceViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ProfileRepository> profileProvider,
      Provider<PlayBillingClient> playBillingProvider) {
    return new AllowanceViewModel_Factory(contextProvider, profileProvider, playBillingProvider);
  }

  /**
   * Lets callers that already hold resolved dependencies build the view model without going
   * through providers.
   */
  public static AllowanceViewModel newInstance(Context context, ProfileRepository profile,
      PlayBillingClient playBilling) {
    return new AllowanceViewModel(context, profile, playBilling);
  }
}
