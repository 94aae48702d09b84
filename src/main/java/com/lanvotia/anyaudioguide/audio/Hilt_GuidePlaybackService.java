/*
 * Injects the playback service's dependencies from the Hilt service component. onCreate calls
 * inject before MediaSessionService.onCreate. inject asks the ServiceComponentManager for the
 * component, casts it to the service's injector and injects this instance as GuidePlaybackService.
 * The manager is built lazily, once per service, under a lock. The injected flag makes any later
 * inject call do nothing.
 */
package com.lanvotia.anyaudioguide.audio;

import androidx.media3.session.MediaSessionService;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of the @AndroidEntryPoint GuidePlaybackService, which extends it explicitly (no Gradle plugin
 * swaps it in). The service's fields are injected in onCreate, before the subclass's onCreate body.
 */
public abstract class Hilt_GuidePlaybackService extends MediaSessionService implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the unlocked first check sees a fully built manager once another thread has set
   * it.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Runs before MediaSessionService.onCreate, so injected fields are already set when that setup
    // runs.
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      // Set before the injector call, so a repeated inject skips the injection.
      injected = true;
      ((GuidePlaybackService_GeneratedInjector) this.generatedComponent()).injectGuidePlaybackService(UnsafeCasts.<GuidePlaybackService>unsafeCast(this));
    }
  }
}
