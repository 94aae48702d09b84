/*
 * Supplies BluetoothScoCapture objects to Dagger from a Context provider and an AppLogger
 * provider. get() resolves both and passes them to newInstance(), which calls the constructor
 * directly.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BluetoothScoCapture_Factory implements Factory<BluetoothScoCapture> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLogger> logProvider;

  private BluetoothScoCapture_Factory(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
  }

  @Override
  public BluetoothScoCapture get() {
    // A new capture object is built on every call, with the Context resolved before the logger.
    return newInstance(contextProvider.get(), logProvider.get());
  }

  public static BluetoothScoCapture_Factory create(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider) {
    return new BluetoothScoCapture_Factory(contextProvider, logProvider);
  }

  public static BluetoothScoCapture newInstance(Context context, AppLogger log) {
    return new BluetoothScoCapture(context, log);
  }
}
