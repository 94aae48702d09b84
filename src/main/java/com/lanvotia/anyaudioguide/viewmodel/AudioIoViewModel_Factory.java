/*
 * Builds AudioIoViewModel instances for Dagger around a single audio router provider. create wraps
 * the provider, and get resolves the router and passes it to newInstance, which calls the view
 * model constructor.
 */
package com.lanvotia.anyaudioguide.viewmodel;

import com.lanvotia.anyaudioguide.audio.AudioIoRouter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioIoViewModel_Factory implements Factory<AudioIoViewModel> {
  private final Provider<AudioIoRouter> routerProvider;

  private AudioIoViewModel_Factory(Provider<AudioIoRouter> routerProvider) {
    this.routerProvider = routerProvider;
  }

  @Override
  public AudioIoViewModel get() {
    // A new view model is built on every call; whether the router is shared is decided by its
    // provider.
    return newInstance(routerProvider.get());
  }

  public static AudioIoViewModel_Factory create(Provider<AudioIoRouter> routerProvider) {
    return new AudioIoViewModel_Factory(routerProvider);
  }

  public static AudioIoViewModel newInstance(AudioIoRouter router) {
    return new AudioIoViewModel(router);
  }
}
