/*
 * Supplies ApkPackageInstaller objects from a single Context provider: create stores the provider,
 * and each get call reads a Context from it and passes it through newInstance to the constructor,
 * yielding a new installer every time.
 */
package com.lanvotia.anyaudioguide.data.update;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ApkPackageInstaller_Factory implements Factory<ApkPackageInstaller> {
  private final Provider<Context> contextProvider;

  private ApkPackageInstaller_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApkPackageInstaller get() {
    return newInstance(contextProvider.get());
  }

  public static ApkPackageInstaller_Factory create(Provider<Context> contextProvider) {
    return new ApkPackageInstaller_Factory(contextProvider);
  }

  public static ApkPackageInstaller newInstance(Context context) {
    return new ApkPackageInstaller(context);
  }
}
