/*
 * Supplies TripAddressDao. get() resolves the database through its provider and passes it to
 * DatabaseModule.provideTripAddressDao. The static method rejects a null result with
 * NullPointerException. The factory stores only the provider, so no DAO instance is kept between
 * calls.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for TripAddressDao, read from the database on each get().
 */
public final class DatabaseModule_ProvideTripAddressDaoFactory implements Factory<TripAddressDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideTripAddressDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  /**
   * Each call resolves the provider before the DAO is requested, so the database always exists
   * first.
   */
  @Override
  public TripAddressDao get() {
    return provideTripAddressDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideTripAddressDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideTripAddressDaoFactory(dbProvider);
  }

  public static TripAddressDao provideTripAddressDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideTripAddressDao(db));
  }
}
