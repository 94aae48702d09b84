package com.lanvotia.anyaudioguide.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao_Impl
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao_Impl
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao_Impl
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao_Impl
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao_Impl
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao_Impl
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao_Impl

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _tripDao: Lazy<TripDao> = lazy {
    TripDao_Impl(this)
  }

  private val _placeDao: Lazy<PlaceDao> = lazy {
    PlaceDao_Impl(this)
  }

  private val _tripAddressDao: Lazy<TripAddressDao> = lazy {
    TripAddressDao_Impl(this)
  }

  private val _transportLegDao: Lazy<TransportLegDao> = lazy {
    TransportLegDao_Impl(this)
  }

  private val _conversationTurnDao: Lazy<ConversationTurnDao> = lazy {
    ConversationTurnDao_Impl(this)
  }

  private val _conversationPlaceMentionDao: Lazy<ConversationPlaceMentionDao> = lazy {
    ConversationPlaceMentionDao_Impl(this)
  }

  private val _guideDao: Lazy<GuideDao> = lazy {
    GuideDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(44,
        "43a129bb56c4c75dd55ae4030ff8266e", "3e6f994fedc72b0cfcc4851414347196") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `shortDescription` TEXT NOT NULL, `startDate` TEXT, `endDate` TEXT, `interests` TEXT NOT NULL, `pace` TEXT NOT NULL, `rollingSummary` TEXT NOT NULL, `tourScope` TEXT NOT NULL, `notes` TEXT NOT NULL, `startTime` TEXT NOT NULL, `endTime` TEXT NOT NULL, `datesNotes` TEXT NOT NULL, `transportNotes` TEXT NOT NULL, `transportPlanKind` TEXT NOT NULL, `transportMode` TEXT NOT NULL, `maxHoursOnRoad` TEXT NOT NULL, `paceNote` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `serverUpdatedAt` INTEGER NOT NULL, `clientUuid` TEXT NOT NULL, `serverTripId` INTEGER, `graphicId` INTEGER, `graphicPublicId` TEXT, `graphicName` TEXT, `graphicDescription` TEXT, `graphicCheckedAt` INTEGER NOT NULL, `graphicReviewedAt` INTEGER NOT NULL, `graphicFailCount` INTEGER NOT NULL, `graphicFailedAt` INTEGER NOT NULL, `isUnansweredDraft` INTEGER NOT NULL, `interviewIncomplete` INTEGER NOT NULL, `createPhase` INTEGER NOT NULL, `membershipRole` TEXT NOT NULL, `isShared` INTEGER NOT NULL, `tourStartIntroPlayed` INTEGER NOT NULL, `serverRevision` INTEGER NOT NULL, `showStopAdvanceBar` INTEGER NOT NULL, `lastOpenedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `serverPlaceId` INTEGER, `type` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `name` TEXT NOT NULL, `worthLookingUpOnMaps` INTEGER NOT NULL, `arriveDate` TEXT, `arriveTime` TEXT, `leaveDate` TEXT, `leaveTime` TEXT, `datetimeNote` TEXT, `day` INTEGER, `priority` INTEGER NOT NULL, `status` TEXT, `dwellMinutes` INTEGER, `travelThereUsingTransportMode` TEXT, `travelDurationS` REAL, `travelDistanceM` REAL, `detourMeters` INTEGER, `addressId` INTEGER, `note` TEXT, FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_places_tripId` ON `places` (`tripId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_places_serverPlaceId` ON `places` (`serverPlaceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_places_addressId` ON `places` (`addressId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_addresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `serverAddressId` INTEGER, `address` TEXT, `latitude` REAL, `longitude` REAL, `mapsPlaceId` TEXT, `mapsPlaceSearchTerm` TEXT, FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_addresses_tripId` ON `trip_addresses` (`tripId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_addresses_serverAddressId` ON `trip_addresses` (`serverAddressId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transport_legs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `serverTransportLegId` INTEGER, `sortOrder` INTEGER NOT NULL, `mode` TEXT NOT NULL, `fromServerPlaceId` INTEGER, `toServerPlaceId` INTEGER, `fromStopName` TEXT, `toStopName` TEXT, `fromDate` TEXT, `toDate` TEXT, `fromTime` TEXT, `toTime` TEXT, `notes` TEXT, FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transport_legs_tripId` ON `transport_legs` (`tripId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transport_legs_serverTransportLegId` ON `transport_legs` (`serverTransportLegId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_turns` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `stopId` INTEGER, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `isAbbreviated` INTEGER NOT NULL, `audioPath` TEXT, `imagePath` TEXT, `createdAt` INTEGER NOT NULL, `serverMessageId` INTEGER, `serverMediaId` INTEGER, `serverUserId` INTEGER, `senderDisplayName` TEXT, `placeMentionsJson` TEXT NOT NULL, `hasServerAudioClips` INTEGER NOT NULL, `serverAudioDurationMs` INTEGER NOT NULL, `audioChaptersJson` TEXT, FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_turns_tripId` ON `conversation_turns` (`tripId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_place_mentions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `serverMessageId` INTEGER NOT NULL, `ord` INTEGER NOT NULL, `name` TEXT NOT NULL, `mapsPlaceId` TEXT, `lat` REAL, `lng` REAL, `showPhoto` INTEGER NOT NULL, `photoName` TEXT, FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_place_mentions_tripId` ON `conversation_place_mentions` (`tripId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_conversation_place_mentions_tripId_serverMessageId_ord` ON `conversation_place_mentions` (`tripId`, `serverMessageId`, `ord`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `stopId` INTEGER, `conversationTurnId` INTEGER, `serverMessageId` INTEGER, `guideType` TEXT NOT NULL, `requestSummary` TEXT NOT NULL, `responseText` TEXT NOT NULL, `audioChaptersJson` TEXT NOT NULL, `followUpPromptsJson` TEXT NOT NULL, `audioPath` TEXT, `durationMs` INTEGER, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`tripId`) REFERENCES `trips`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guides_tripId` ON `guides` (`tripId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guides_serverMessageId` ON `guides` (`serverMessageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '43a129bb56c4c75dd55ae4030ff8266e')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trips`")
        connection.execSQL("DROP TABLE IF EXISTS `places`")
        connection.execSQL("DROP TABLE IF EXISTS `trip_addresses`")
        connection.execSQL("DROP TABLE IF EXISTS `transport_legs`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_turns`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_place_mentions`")
        connection.execSQL("DROP TABLE IF EXISTS `guides`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTrips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrips.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("shortDescription", TableInfo.Column("shortDescription", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("startDate", TableInfo.Column("startDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("endDate", TableInfo.Column("endDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("interests", TableInfo.Column("interests", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("pace", TableInfo.Column("pace", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("rollingSummary", TableInfo.Column("rollingSummary", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("tourScope", TableInfo.Column("tourScope", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("startTime", TableInfo.Column("startTime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("endTime", TableInfo.Column("endTime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("datesNotes", TableInfo.Column("datesNotes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("transportNotes", TableInfo.Column("transportNotes", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("transportPlanKind", TableInfo.Column("transportPlanKind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("transportMode", TableInfo.Column("transportMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("maxHoursOnRoad", TableInfo.Column("maxHoursOnRoad", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("paceNote", TableInfo.Column("paceNote", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("serverUpdatedAt", TableInfo.Column("serverUpdatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("clientUuid", TableInfo.Column("clientUuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("serverTripId", TableInfo.Column("serverTripId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicId", TableInfo.Column("graphicId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicPublicId", TableInfo.Column("graphicPublicId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicName", TableInfo.Column("graphicName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicDescription", TableInfo.Column("graphicDescription", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicCheckedAt", TableInfo.Column("graphicCheckedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicReviewedAt", TableInfo.Column("graphicReviewedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicFailCount", TableInfo.Column("graphicFailCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("graphicFailedAt", TableInfo.Column("graphicFailedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("isUnansweredDraft", TableInfo.Column("isUnansweredDraft", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("interviewIncomplete", TableInfo.Column("interviewIncomplete", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("createPhase", TableInfo.Column("createPhase", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("membershipRole", TableInfo.Column("membershipRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("isShared", TableInfo.Column("isShared", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("tourStartIntroPlayed", TableInfo.Column("tourStartIntroPlayed", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("serverRevision", TableInfo.Column("serverRevision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("showStopAdvanceBar", TableInfo.Column("showStopAdvanceBar", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrips.put("lastOpenedAt", TableInfo.Column("lastOpenedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrips: TableInfo = TableInfo("trips", _columnsTrips, _foreignKeysTrips, _indicesTrips)
        val _existingTrips: TableInfo = read(connection, "trips")
        if (!_infoTrips.equals(_existingTrips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trips(com.lanvotia.anyaudioguide.data.local.entity.TripEntity).
              | Expected:
              |""".trimMargin() + _infoTrips + """
              |
              | Found:
              |""".trimMargin() + _existingTrips)
        }
        val _columnsPlaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("tripId", TableInfo.Column("tripId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("serverPlaceId", TableInfo.Column("serverPlaceId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("worthLookingUpOnMaps", TableInfo.Column("worthLookingUpOnMaps",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("arriveDate", TableInfo.Column("arriveDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("arriveTime", TableInfo.Column("arriveTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("leaveDate", TableInfo.Column("leaveDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("leaveTime", TableInfo.Column("leaveTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("datetimeNote", TableInfo.Column("datetimeNote", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("day", TableInfo.Column("day", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("status", TableInfo.Column("status", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("dwellMinutes", TableInfo.Column("dwellMinutes", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("travelThereUsingTransportMode",
            TableInfo.Column("travelThereUsingTransportMode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("travelDurationS", TableInfo.Column("travelDurationS", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("travelDistanceM", TableInfo.Column("travelDistanceM", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("detourMeters", TableInfo.Column("detourMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("addressId", TableInfo.Column("addressId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPlaces.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION", listOf("tripId"),
            listOf("id")))
        val _indicesPlaces: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlaces.add(TableInfo.Index("index_places_tripId", false, listOf("tripId"),
            listOf("ASC")))
        _indicesPlaces.add(TableInfo.Index("index_places_serverPlaceId", false, listOf("serverPlaceId"),
            listOf("ASC")))
        _indicesPlaces.add(TableInfo.Index("index_places_addressId", false, listOf("addressId"),
            listOf("ASC")))
        val _infoPlaces: TableInfo = TableInfo("places", _columnsPlaces, _foreignKeysPlaces,
            _indicesPlaces)
        val _existingPlaces: TableInfo = read(connection, "places")
        if (!_infoPlaces.equals(_existingPlaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |places(com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity).
              | Expected:
              |""".trimMargin() + _infoPlaces + """
              |
              | Found:
              |""".trimMargin() + _existingPlaces)
        }
        val _columnsTripAddresses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTripAddresses.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("tripId", TableInfo.Column("tripId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("serverAddressId", TableInfo.Column("serverAddressId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("address", TableInfo.Column("address", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("mapsPlaceId", TableInfo.Column("mapsPlaceId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripAddresses.put("mapsPlaceSearchTerm", TableInfo.Column("mapsPlaceSearchTerm",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTripAddresses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTripAddresses.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION",
            listOf("tripId"), listOf("id")))
        val _indicesTripAddresses: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTripAddresses.add(TableInfo.Index("index_trip_addresses_tripId", false,
            listOf("tripId"), listOf("ASC")))
        _indicesTripAddresses.add(TableInfo.Index("index_trip_addresses_serverAddressId", false,
            listOf("serverAddressId"), listOf("ASC")))
        val _infoTripAddresses: TableInfo = TableInfo("trip_addresses", _columnsTripAddresses,
            _foreignKeysTripAddresses, _indicesTripAddresses)
        val _existingTripAddresses: TableInfo = read(connection, "trip_addresses")
        if (!_infoTripAddresses.equals(_existingTripAddresses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trip_addresses(com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity).
              | Expected:
              |""".trimMargin() + _infoTripAddresses + """
              |
              | Found:
              |""".trimMargin() + _existingTripAddresses)
        }
        val _columnsTransportLegs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTransportLegs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("tripId", TableInfo.Column("tripId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("serverTransportLegId", TableInfo.Column("serverTransportLegId",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("fromServerPlaceId", TableInfo.Column("fromServerPlaceId",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("toServerPlaceId", TableInfo.Column("toServerPlaceId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("fromStopName", TableInfo.Column("fromStopName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("toStopName", TableInfo.Column("toStopName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("fromDate", TableInfo.Column("fromDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("toDate", TableInfo.Column("toDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("fromTime", TableInfo.Column("fromTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("toTime", TableInfo.Column("toTime", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransportLegs.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTransportLegs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTransportLegs.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION",
            listOf("tripId"), listOf("id")))
        val _indicesTransportLegs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTransportLegs.add(TableInfo.Index("index_transport_legs_tripId", false,
            listOf("tripId"), listOf("ASC")))
        _indicesTransportLegs.add(TableInfo.Index("index_transport_legs_serverTransportLegId", false,
            listOf("serverTransportLegId"), listOf("ASC")))
        val _infoTransportLegs: TableInfo = TableInfo("transport_legs", _columnsTransportLegs,
            _foreignKeysTransportLegs, _indicesTransportLegs)
        val _existingTransportLegs: TableInfo = read(connection, "transport_legs")
        if (!_infoTransportLegs.equals(_existingTransportLegs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transport_legs(com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity).
              | Expected:
              |""".trimMargin() + _infoTransportLegs + """
              |
              | Found:
              |""".trimMargin() + _existingTransportLegs)
        }
        val _columnsConversationTurns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversationTurns.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("tripId", TableInfo.Column("tripId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("stopId", TableInfo.Column("stopId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("isAbbreviated", TableInfo.Column("isAbbreviated", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("audioPath", TableInfo.Column("audioPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("imagePath", TableInfo.Column("imagePath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("serverMessageId", TableInfo.Column("serverMessageId",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("serverMediaId", TableInfo.Column("serverMediaId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("serverUserId", TableInfo.Column("serverUserId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("senderDisplayName", TableInfo.Column("senderDisplayName",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("placeMentionsJson", TableInfo.Column("placeMentionsJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("hasServerAudioClips", TableInfo.Column("hasServerAudioClips",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("serverAudioDurationMs", TableInfo.Column("serverAudioDurationMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationTurns.put("audioChaptersJson", TableInfo.Column("audioChaptersJson",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationTurns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysConversationTurns.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION",
            listOf("tripId"), listOf("id")))
        val _indicesConversationTurns: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConversationTurns.add(TableInfo.Index("index_conversation_turns_tripId", false,
            listOf("tripId"), listOf("ASC")))
        val _infoConversationTurns: TableInfo = TableInfo("conversation_turns",
            _columnsConversationTurns, _foreignKeysConversationTurns, _indicesConversationTurns)
        val _existingConversationTurns: TableInfo = read(connection, "conversation_turns")
        if (!_infoConversationTurns.equals(_existingConversationTurns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversation_turns(com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity).
              | Expected:
              |""".trimMargin() + _infoConversationTurns + """
              |
              | Found:
              |""".trimMargin() + _existingConversationTurns)
        }
        val _columnsConversationPlaceMentions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversationPlaceMentions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("tripId", TableInfo.Column("tripId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("serverMessageId",
            TableInfo.Column("serverMessageId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("ord", TableInfo.Column("ord", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("mapsPlaceId", TableInfo.Column("mapsPlaceId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("lat", TableInfo.Column("lat", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("lng", TableInfo.Column("lng", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("showPhoto", TableInfo.Column("showPhoto", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationPlaceMentions.put("photoName", TableInfo.Column("photoName", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationPlaceMentions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysConversationPlaceMentions.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION",
            listOf("tripId"), listOf("id")))
        val _indicesConversationPlaceMentions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConversationPlaceMentions.add(TableInfo.Index("index_conversation_place_mentions_tripId",
            false, listOf("tripId"), listOf("ASC")))
        _indicesConversationPlaceMentions.add(TableInfo.Index("index_conversation_place_mentions_tripId_serverMessageId_ord",
            true, listOf("tripId", "serverMessageId", "ord"), listOf("ASC", "ASC", "ASC")))
        val _infoConversationPlaceMentions: TableInfo = TableInfo("conversation_place_mentions",
            _columnsConversationPlaceMentions, _foreignKeysConversationPlaceMentions,
            _indicesConversationPlaceMentions)
        val _existingConversationPlaceMentions: TableInfo = read(connection,
            "conversation_place_mentions")
        if (!_infoConversationPlaceMentions.equals(_existingConversationPlaceMentions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversation_place_mentions(com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity).
              | Expected:
              |""".trimMargin() + _infoConversationPlaceMentions + """
              |
              | Found:
              |""".trimMargin() + _existingConversationPlaceMentions)
        }
        val _columnsGuides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGuides.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("tripId", TableInfo.Column("tripId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("stopId", TableInfo.Column("stopId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("conversationTurnId", TableInfo.Column("conversationTurnId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("serverMessageId", TableInfo.Column("serverMessageId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("guideType", TableInfo.Column("guideType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("requestSummary", TableInfo.Column("requestSummary", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("responseText", TableInfo.Column("responseText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("audioChaptersJson", TableInfo.Column("audioChaptersJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("followUpPromptsJson", TableInfo.Column("followUpPromptsJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("audioPath", TableInfo.Column("audioPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGuides.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGuides.add(TableInfo.ForeignKey("trips", "CASCADE", "NO ACTION", listOf("tripId"),
            listOf("id")))
        val _indicesGuides: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGuides.add(TableInfo.Index("index_guides_tripId", false, listOf("tripId"),
            listOf("ASC")))
        _indicesGuides.add(TableInfo.Index("index_guides_serverMessageId", false,
            listOf("serverMessageId"), listOf("ASC")))
        val _infoGuides: TableInfo = TableInfo("guides", _columnsGuides, _foreignKeysGuides,
            _indicesGuides)
        val _existingGuides: TableInfo = read(connection, "guides")
        if (!_infoGuides.equals(_existingGuides)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |guides(com.lanvotia.anyaudioguide.data.local.entity.GuideEntity).
              | Expected:
              |""".trimMargin() + _infoGuides + """
              |
              | Found:
              |""".trimMargin() + _existingGuides)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trips", "places",
        "trip_addresses", "transport_legs", "conversation_turns", "conversation_place_mentions",
        "guides")
  }

  public override fun clearAllTables() {
    super.performClear(true, "trips", "places", "trip_addresses", "transport_legs",
        "conversation_turns", "conversation_place_mentions", "guides")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TripDao::class, TripDao_Impl.requiredConverters)
    _typeConvertersMap.put(PlaceDao::class, PlaceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TripAddressDao::class, TripAddressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TransportLegDao::class, TransportLegDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationTurnDao::class, ConversationTurnDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationPlaceMentionDao::class,
        ConversationPlaceMentionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GuideDao::class, GuideDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun tripDao(): TripDao = _tripDao.value

  public override fun placeDao(): PlaceDao = _placeDao.value

  public override fun tripAddressDao(): TripAddressDao = _tripAddressDao.value

  public override fun transportLegDao(): TransportLegDao = _transportLegDao.value

  public override fun conversationTurnDao(): ConversationTurnDao = _conversationTurnDao.value

  public override fun conversationPlaceMentionDao(): ConversationPlaceMentionDao =
      _conversationPlaceMentionDao.value

  public override fun guideDao(): GuideDao = _guideDao.value
}
