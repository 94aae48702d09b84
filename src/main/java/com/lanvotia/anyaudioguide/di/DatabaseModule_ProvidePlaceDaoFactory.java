/*
 * Supplies PlaceDao. get() resolves the database through its provider and hands it to
 * DatabaseModule.providePlaceDao. A null result fails with NullPointerException rather than being
 * injected. The factory itself holds only the provider and no DAO.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for PlaceDao, read from the database on each get().
 */
public final class DatabaseModule_ProvidePlaceDaoFactory implements Factory<PlaceDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvidePlaceDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PlaceDao get() {
    // The database is resolved anew on every call, before the module method runs.
    return providePlaceDao(dbProvider.get());
  }

  public static DatabaseModule_ProvidePlaceDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvidePlaceDaoFactory(dbProvider);
  }

  public static PlaceDao providePlaceDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePlaceDao(db));
  }
}
