/*
 * Binds the app's Room database and its seven DAOs into the singleton component. The database is
 * built from the application context under a fixed file name. Each DAO binding takes that database
 * as its parameter, so the database is built before any DAO is handed out, and every DAO reads the
 * same file. No migrations or other builder options are set here, so build() runs with Room's
 * defaults.
 */
package com.lanvotia.anyaudioguide.di

import android.content.Context
import androidx.room.Room
import com.lanvotia.anyaudioguide.data.local.AppDatabase
import com.lanvotia.anyaudioguide.data.local.AppDatabase_Impl
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Renaming this opens a different file on disk, leaving rows saved under the old name out of
     * reach.
     */
    private const val DATABASE_NAME = "anyaudioguide.db"

    /** One Room database per process, built on the Room-generated [AppDatabase_Impl]. */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder<AppDatabase>(context, DATABASE_NAME) { AppDatabase_Impl() }.build()

    // The DAOs are unscoped: AppDatabase_Impl keeps one instance of each already.
    @Provides
    fun provideTripDao(db: AppDatabase): TripDao = db.tripDao()

    @Provides
    fun providePlaceDao(db: AppDatabase): PlaceDao = db.placeDao()

    @Provides
    fun provideTripAddressDao(db: AppDatabase): TripAddressDao = db.tripAddressDao()

    @Provides
    fun provideTransportLegDao(db: AppDatabase): TransportLegDao = db.transportLegDao()

    @Provides
    fun provideConversationTurnDao(db: AppDatabase): ConversationTurnDao = db.conversationTurnDao()

    @Provides
    fun provideConversationPlaceMentionDao(db: AppDatabase): ConversationPlaceMentionDao =
        db.conversationPlaceMentionDao()

    @Provides
    fun provideGuideDao(db: AppDatabase): GuideDao = db.guideDao()
}
