/*
 * Gives the app one Room database entry point with one abstract accessor for each DAO: trips,
 * places, transport legs, trip addresses, guides, conversation turns and conversation place
 * mentions.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.room.RoomDatabase
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao

/**
 * Abstract because Room generates the concrete subclass and the DAO implementations; callers get
 * an instance from Room's database builder rather than constructing one.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun placeDao(): PlaceDao
    abstract fun transportLegDao(): TransportLegDao
    abstract fun tripAddressDao(): TripAddressDao
    abstract fun guideDao(): GuideDao
    abstract fun conversationTurnDao(): ConversationTurnDao
    abstract fun conversationPlaceMentionDao(): ConversationPlaceMentionDao
}
