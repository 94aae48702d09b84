/*
 * Produces AppUpdateDownloader objects from providers of a Context, a Ktor HttpClient, a
 * kotlinx.serialization Json instance and an AppLogger. get pulls one value from each provider, in
 * that order, on every call and forwards them through newInstance to the constructor. Every call
 * therefore builds a new downloader around whatever client and Json the providers return.
 */
package com.lanvotia.anyaudioguide.data.update;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.ktor.client.HttpClient;

import kotlinx.serialization.json.Json;

public final class AppUpdateDownloader_Factory implements Factory<AppUpdateDownloader> {
  private final Provider<Context> contextProvider;

  private final Provider<HttpClient> httpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<AppLogger> logProvider;

  /**
   * Keeps the four providers unresolved; an HttpClient is obtained only later, when get runs.
   */
  private AppUpdateDownloader_Factory(Provider<Context> contextProvider,
      Provider<HttpClient> httpClientProvider, Provider<Json> jsonProvider,
      Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
    this.jsonProvider = jsonProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AppUpdateDownloader get() {
    // Resolves every provider again on each call, so no downloader is reused.
    return newInstance(contextProvider.get(), httpClientProvider.get(), jsonProvider.get(), logProvider.get());
  }

  public static AppUpdateDownloader_Factory create(Provider<Context> contextProvider,
      Provider<HttpClient> httpClientProvider, Provider<Json> jsonProvider,
      Provider<AppLogger> logProvider) {
    return new AppUpdateDownloader_Factory(contextProvider, httpClientProvider, jsonProvider, logProvider);
  }

  public static AppUpdateDownloader newInstance(Context context, HttpClient httpClient, Json json,
      AppLogger log) {
    return new AppUpdateDownloader(context, httpClient, json, log);
  }
}
