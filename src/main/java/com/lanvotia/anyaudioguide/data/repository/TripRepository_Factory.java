/*
 * Builds TripRepository instances for Dagger from ten providers. create wraps the providers in a
 * factory. Each get call asks every provider for its value and hands the ten values to
 * newInstance, which passes them to the TripRepository constructor in the same order. Callers that
 * already hold the dependencies can call newInstance directly and skip the providers.
 */
package com.lanvotia.anyaudioguide.data.repository;

import android.content.Context;

import com.lanvotia.anyaudioguide.data.local.AppDatabase;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao;
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao;
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao;
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao;
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao;
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao;
import com.lanvotia.anyaudioguide.data.local.dao.TripDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Holds one provider per TripRepository constructor argument and no other state, so one factory
 * can be asked for any number of repositories.
 */
public final class TripRepository_Factory implements Factory<TripRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<TripDao> tripDaoProvider;

  private final Provider<PlaceDao> placeDaoProvider;

  private final Provider<TripAddressDao> tripAddressDaoProvider;

  private final Provider<TransportLegDao> transportLegDaoProvider;

  private final Provider<ConversationTurnDao> conversationTurnDaoProvider;

  private final Provider<ConversationPlaceMentionDao> conversationPlaceMentionDaoProvider;

  private final Provider<GuideDao> guideDaoProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  /**
   * The constructor is private, so instances come only from create. Providers are stored as given
   * with no null check: a null provider fails with a NullPointerException only when get reaches
   * it, not here.
   */
  private TripRepository_Factory(Provider<Context> contextProvider,
      Provider<AppDatabase> databaseProvider, Provider<TripDao> tripDaoProvider,
      Provider<PlaceDao> placeDaoProvider, Provider<TripAddressDao> tripAddressDaoProvider,
      Provider<TransportLegDao> transportLegDaoProvider,
      Provider<ConversationTurnDao> conversationTurnDaoProvider,
      Provider<ConversationPlaceMentionDao> conversationPlaceMentionDaoProvider,
      Provider<GuideDao> guideDaoProvider, Provider<AppSettingsRepository> appSettingsProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.tripDaoProvider = tripDaoProvider;
    this.placeDaoProvider = placeDaoProvider;
    this.tripAddressDaoProvider = tripAddressDaoProvider;
    this.transportLegDaoProvider = transportLegDaoProvider;
    this.conversationTurnDaoProvider = conversationTurnDaoProvider;
    this.conversationPlaceMentionDaoProvider = conversationPlaceMentionDaoProvider;
    this.guideDaoProvider = guideDaoProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public TripRepository get() {
    // Every call resolves all ten providers afresh, left to right from context to appSettings, and
    // builds a new TripRepository. Whether the DAOs or the database are shared between calls
    // depends on the providers, not on this code. The argument order must match newInstance's
    // parameter order; each of the ten types is distinct here, so a swap would fail to compile.
    return newInstance(contextProvider.get(), databaseProvider.get(), tripDaoProvider.get(), placeDaoProvider.get(), tripAddressDaoProvider.get(), transportLegDaoProvider.get(), conversationTurnDaoProvider.get(), conversationPlaceMentionDaoProvider.get(), guideDaoProvider.get(), appSettingsProvider.get());
  }

  public static TripRepository_Factory create(Provider<Context> contextProvider,
      Provider<AppDatabase> databaseProvider, Provider<TripDao> tripDaoProvider,
      Provider<PlaceDao> placeDaoProvider, Provider<TripAddressDao> tripAddressDaoProvider,
      Provider<TransportLegDao> transportLegDaoProvider,
      Provider<ConversationTurnDao> conversationTurnDaoProvider,
      Provider<ConversationPlaceMentionDao> conversationPlaceMentionDaoProvider,
      Provider<GuideDao> guideDaoProvider, Provider<AppSettingsRepository> appSettingsProvider) {
    // Only wraps the providers; nothing is resolved until get is called.
    return new TripRepository_Factory(contextProvider, databaseProvider, tripDaoProvider, placeDaoProvider, tripAddressDaoProvider, transportLegDaoProvider, conversationTurnDaoProvider, conversationPlaceMentionDaoProvider, guideDaoProvider, appSettingsProvider);
  }

  public static TripRepository newInstance(Context context, AppDatabase database, TripDao tripDao,
      PlaceDao placeDao, TripAddressDao tripAddressDao, TransportLegDao transportLegDao,
      ConversationTurnDao conversationTurnDao,
      ConversationPlaceMentionDao conversationPlaceMentionDao, GuideDao guideDao,
      AppSettingsRepository appSettings) {
    // A plain constructor call with no caching, so each invocation yields a separate repository
    // object.
    return new TripRepository(context, database, tripDao, placeDao, tripAddressDao, transportLegDao, conversationTurnDao, conversationPlaceMentionDao, guideDao, appSettings);
  }
}
