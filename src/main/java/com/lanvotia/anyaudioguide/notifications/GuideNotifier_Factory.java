/*
 * Builds GuideNotifier objects from a Context and a TourEngageDeepLink supplied by Dagger
 * providers. The create method only wraps the providers and builds nothing. The get method pulls
 * one value from each provider and passes them to newInstance, which calls the constructor.
 */
package com.lanvotia.anyaudioguide.notifications;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GuideNotifier_Factory implements Factory<GuideNotifier> {
  private final Provider<Context> contextProvider;

  private final Provider<TourEngageDeepLink> tourEngageDeepLinkProvider;

  private GuideNotifier_Factory(Provider<Context> contextProvider,
      Provider<TourEngageDeepLink> tourEngageDeepLinkProvider) {
    this.contextProvider = contextProvider;
    this.tourEngageDeepLinkProvider = tourEngageDeepLinkProvider;
  }

  @Override
  public GuideNotifier get() {
    return newInstance(contextProvider.get(), tourEngageDeepLinkProvider.get());
  }

  public static GuideNotifier_Factory create(Provider<Context> contextProvider,
      Provider<TourEngageDeepLink> tourEngageDeepLinkProvider) {
    return new GuideNotifier_Factory(contextProvider, tourEngageDeepLinkProvider);
  }

  public static GuideNotifier newInstance(Context context,
      TourEngageDeepLink tourEngageDeepLink) {
    return new GuideNotifier(context, tourEngageDeepLink);
  }
}
