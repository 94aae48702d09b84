/*
 * Supplies ConversationTurnDao. get() resolves the database through the held provider on every
 * call and hands it to DatabaseModule. A null return from the module is turned into a
 * NullPointerException rather than being injected. The factory stores no DAO of its own.
 */
package com.lanvotia.anyaudioguide.di;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Binding for ConversationTurnDao, read from the database on each get().
 */
public final class DatabaseModule_ProvideConversationTurnDaoFactory implements Factory<ConversationTurnDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideConversationTurnDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ConversationTurnDao get() {
    return provideConversationTurnDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideConversationTurnDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideConversationTurnDaoFactory(dbProvider);
  }

  public static ConversationTurnDao provideConversationTurnDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideConversationTurnDao(db));
  }
}
