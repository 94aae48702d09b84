/*
 * Supplies TripDao. get() resolves the database through the held provider, then passes it to
 * DatabaseModule.provideTripDao. A null result raises NullPointerException instead of reaching
 * callers. The factory keeps no DAO between calls.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.TripDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for TripDao, read from the database on each get().
 */
public final class DatabaseModule_ProvideTripDaoFactory implements Factory<TripDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideTripDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TripDao get() {
    return provideTripDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideTripDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideTripDaoFactory(dbProvider);
  }

  /**
   * Static, so code that already has the database can skip the factory and its provider.
   */
  public static TripDao provideTripDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideTripDao(db));
  }
}
