/*
 * Supplies AppDatabase. get() resolves the application Context through its provider and passes it
 * to DatabaseModule.provideDatabase. Because this factory keeps no instance, each get() runs the
 * Room builder again.
 */
package com.lanvotia.anyaudioguide.di;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for the Room database, built from the application Context.
 */
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  private DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  /**
   * A null from the module method raises NullPointerException here instead of reaching an
   * injection site.
   */
  public static AppDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
