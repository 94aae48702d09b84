package com.lanvotia.anyaudioguide;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @HiltAndroidApp application. Without Hilt's Gradle plugin nothing swaps it in,
 * so AIAudioGuideApplication extends it explicitly. It owns the singleton component, built on
 * first use from the application context, and injects the application in onCreate.
 */
public abstract class Hilt_AIAudioGuideApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerAIAudioGuideApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_AIAudioGuideApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  /**
   * The fields are injected before the subclass's onCreate body runs, so it can use them.
   */
  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((AIAudioGuideApplication_GeneratedInjector) generatedComponent()).injectAIAudioGuideApplication(UnsafeCasts.<AIAudioGuideApplication>unsafeCast(this));
    }
  }
}
