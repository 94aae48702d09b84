/*
 * Makes AppUpdateStore objects from a Context provider: each get call reads one Context and
 * constructs a new store through newInstance. create is the only way to obtain the factory because
 * its constructor is private.
 */
package com.lanvotia.anyaudioguide.data.update;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppUpdateStore_Factory implements Factory<AppUpdateStore> {
  private final Provider<Context> contextProvider;

  private AppUpdateStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdateStore get() {
    return newInstance(contextProvider.get());
  }

  public static AppUpdateStore_Factory create(Provider<Context> contextProvider) {
    return new AppUpdateStore_Factory(contextProvider);
  }

  public static AppUpdateStore newInstance(Context context) {
    return new AppUpdateStore(context);
  }
}
