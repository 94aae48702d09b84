/*
 * Supplies TransportLegDao. get() resolves the database through the held provider, then passes it
 * to DatabaseModule.provideTransportLegDao. A null from the module surfaces as
 * NullPointerException. Nothing is cached here, so reuse of the DAO depends on the database
 * binding behind the provider.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for TransportLegDao, read from the database on each get().
 */
public final class DatabaseModule_ProvideTransportLegDaoFactory implements Factory<TransportLegDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideTransportLegDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  /**
   * Each call resolves the provider before the DAO is requested, so the database always exists
   * first.
   */
  @Override
  public TransportLegDao get() {
    return provideTransportLegDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideTransportLegDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideTransportLegDaoFactory(dbProvider);
  }

  public static TransportLegDao provideTransportLegDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideTransportLegDao(db));
  }
}
