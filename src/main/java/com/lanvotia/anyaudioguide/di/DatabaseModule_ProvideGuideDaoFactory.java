/*
 * Supplies GuideDao. get() resolves the database through the held provider and passes it to
 * DatabaseModule.provideGuideDao. A null result raises NullPointerException. No DAO is cached
 * here, so repeated get() calls each ask the database again.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for GuideDao, read from the database on each get().
 */
public final class DatabaseModule_ProvideGuideDaoFactory implements Factory<GuideDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideGuideDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GuideDao get() {
    return provideGuideDao(dbProvider.get());
  }

  /**
   * The private constructor makes this the only way in; each call returns a new factory around the
   * given provider.
   */
  public static DatabaseModule_ProvideGuideDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideGuideDaoFactory(dbProvider);
  }

  public static GuideDao provideGuideDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGuideDao(db));
  }
}
