/*
 * Supplies the Ktor HttpClient. get() resolves the shared Json through its provider and hands it
 * to NetworkModule, whose builder makes a new client on each call, since this factory stores
 * nothing. The static provideHttpClient throws NullPointerException if the module ever returns
 * null.
 */
package com.lanvotia.anyaudioguide.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.ktor.client.HttpClient;

import kotlinx.serialization.json.Json;

/**
 * Binding for the Ktor HttpClient, built from the shared Json.
 */
public final class NetworkModule_ProvideHttpClientFactory implements Factory<HttpClient> {
  private final Provider<Json> jsonProvider;

  private NetworkModule_ProvideHttpClientFactory(Provider<Json> jsonProvider) {
    this.jsonProvider = jsonProvider;
  }

  @Override
  public HttpClient get() {
    return provideHttpClient(jsonProvider.get());
  }

  public static NetworkModule_ProvideHttpClientFactory create(Provider<Json> jsonProvider) {
    return new NetworkModule_ProvideHttpClientFactory(jsonProvider);
  }

  public static HttpClient provideHttpClient(Json json) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideHttpClient(json));
  }
}
