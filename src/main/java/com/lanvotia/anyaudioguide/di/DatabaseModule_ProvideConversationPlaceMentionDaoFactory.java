/*
 * Supplies ConversationPlaceMentionDao to the injector. get() first resolves the AppDatabase
 * through the held provider, then passes it to the static method, which asks DatabaseModule for
 * the DAO and turns a null result into a NullPointerException. The factory caches nothing, so any
 * reuse of the DAO depends on how the database binding is scoped.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for ConversationPlaceMentionDao, read from the database on each get().
 */
public final class DatabaseModule_ProvideConversationPlaceMentionDaoFactory implements Factory<ConversationPlaceMentionDao> {
  private final Provider<AppDatabase> dbProvider;

  /**
   * Private: instances come only from create(), which takes the database provider.
   */
  private DatabaseModule_ProvideConversationPlaceMentionDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ConversationPlaceMentionDao get() {
    return provideConversationPlaceMentionDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideConversationPlaceMentionDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideConversationPlaceMentionDaoFactory(dbProvider);
  }

  /**
   * Static, so code that already holds a database can get the DAO without a factory instance.
   */
  public static ConversationPlaceMentionDao provideConversationPlaceMentionDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideConversationPlaceMentionDao(db));
  }
}
