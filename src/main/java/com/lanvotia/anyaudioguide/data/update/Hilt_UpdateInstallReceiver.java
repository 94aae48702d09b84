package com.lanvotia.anyaudioguide.data.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @AndroidEntryPoint UpdateInstallReceiver, which extends it explicitly (no Gradle plugin
 * swaps it in). The subclass's onReceive must call super.onReceive(context, intent) first: that
 * call injects the fields from the application's component.
 */
public abstract class Hilt_UpdateInstallReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((UpdateInstallReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectUpdateInstallReceiver(UnsafeCasts.<UpdateInstallReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
