/*
 * Supplies ExternalMediaController objects to Dagger from providers of a Context, an AppLogger and
 * a SpotifyRemoteController. create() stores them. get() resolves them and passes the values to
 * newInstance(), which calls the constructor directly.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExternalMediaController_Factory implements Factory<ExternalMediaController> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLogger> logProvider;

  private final Provider<SpotifyRemoteController> spotifyRemoteProvider;

  private ExternalMediaController_Factory(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider, Provider<SpotifyRemoteController> spotifyRemoteProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
    this.spotifyRemoteProvider = spotifyRemoteProvider;
  }

  @Override
  public ExternalMediaController get() {
    // The SpotifyRemoteController is resolved last, after the Context and logger. Whether the same
    // remote controller is reused across calls depends on that provider's scoping.
    return newInstance(contextProvider.get(), logProvider.get(), spotifyRemoteProvider.get());
  }

  public static ExternalMediaController_Factory create(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider, Provider<SpotifyRemoteController> spotifyRemoteProvider) {
    return new ExternalMediaController_Factory(contextProvider, logProvider, spotifyRemoteProvider);
  }

  public static ExternalMediaController newInstance(Context context, AppLogger log,
      SpotifyRemoteController spotifyRemote) {
    return new ExternalMediaController(context, log, spotifyRemote);
  }
}
