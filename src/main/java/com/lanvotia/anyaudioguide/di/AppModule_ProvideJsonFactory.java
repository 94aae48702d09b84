package com.lanvotia.anyaudioguide.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

/**
 * Binding for the shared Json. It takes no inputs, so one factory instance serves every caller.
 */
public final class AppModule_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  public static AppModule_ProvideJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json provideJson() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideJson());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideJsonFactory INSTANCE = new AppModule_ProvideJsonFactory();
  }
}
