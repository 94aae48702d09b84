/*
 * Stores and reads trip places in the SQLite table places through Room, mapping each PlaceEntity
 * field to one column and back again. Full-row writes go through two adapters built once in init:
 * an insert adapter that upserts a batch and an update adapter that rewrites every column of the
 * row whose id matches, while the single-column updates and the deletes prepare their own
 * statements. The three list reads bind their arguments, resolve column positions by name, step
 * through the rows and rebuild entities, then close the statement in a finally block. Suspend
 * methods run on the shared RoomDatabase through performSuspending, and observeByType puts the
 * same row mapping inside a Flow that runs the query again when the places table changes.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The implementation of PlaceDao. It holds no state of its own apart from the database and the two
 * adapters, so one instance can serve callers on any coroutine, because each call gets its
 * connection from performSuspending or createFlow.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class PlaceDao_Impl(
  __db: RoomDatabase,
) : PlaceDao {
  /**
   * The database that every method passes to performSuspending or createFlow. Connections are
   * borrowed per call and are never kept in this class.
   */
  private val __db: RoomDatabase

  /**
   * Builds the upsert used by insertAll. Its 22 bind positions must stay in the same order as the
   * column list in its query string.
   */
  private val __insertAdapterOfPlaceEntity: EntityInsertAdapter<PlaceEntity>

  /**
   * Builds the full-row update used by update. It binds the same 22 columns as the insert adapter
   * and adds a 23rd position for the WHERE id.
   */
  private val __updateAdapterOfPlaceEntity: EntityDeleteOrUpdateAdapter<PlaceEntity>
  /**
   * The adapters are created once here and reused for every call. They differ only in their SQL
   * text and in the extra id bound at the end of the update.
   */
  init {
    this.__db = __db
    // An anonymous adapter whose createQuery supplies the SQL and whose bind fills one statement
    // per entity. insertAndReturnIdsList calls bind once for each row in the batch.
    this.__insertAdapterOfPlaceEntity = object : EntityInsertAdapter<PlaceEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity that has not been stored yet goes in
      // without a key of its own, while a nonzero id is written as given. Because of OR REPLACE, a
      // row that breaks a uniqueness rule is removed and the new row takes its place. For example,
      // inserting an entity with id 7 over an existing row 7 replaces that row rather than
      // failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `places` (`id`,`tripId`,`serverPlaceId`,`type`,`sortOrder`,`name`,`worthLookingUpOnMaps`,`arriveDate`,`arriveTime`,`leaveDate`,`leaveTime`,`datetimeNote`,`day`,`priority`,`status`,`dwellMinutes`,`travelThereUsingTransportMode`,`travelDurationS`,`travelDistanceM`,`detourMeters`,`addressId`,`note`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the order of the column list: 1 is id, 2 is tripId and
      // so on up to 22, which is note. A nullable field is bound with bindNull when it is null,
      // because the typed bind calls take only non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: PlaceEntity) {
        // id is bound even when it is 0, and nullif in the SQL then turns 0 into NULL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        // Each nullable field is first copied into a local so that the null check and the bind
        // read the same value, and the compiler can smart-cast it to Long.
        val _tmpServerPlaceId: Long? = entity.serverPlaceId
        if (_tmpServerPlaceId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServerPlaceId)
        }
        // type and name are non-null in the entity, so they are bound directly, with no null
        // branch.
        statement.bindText(4, entity.type)
        // sortOrder is an Int, widened to Long for bindLong, so this step never loses range.
        statement.bindLong(5, entity.sortOrder.toLong())
        statement.bindText(6, entity.name)
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below take any
        // nonzero value as true.
        val _tmp: Int = if (entity.worthLookingUpOnMaps) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpArriveDate: String? = entity.arriveDate
        if (_tmpArriveDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpArriveDate)
        }
        val _tmpArriveTime: String? = entity.arriveTime
        if (_tmpArriveTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpArriveTime)
        }
        val _tmpLeaveDate: String? = entity.leaveDate
        if (_tmpLeaveDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLeaveDate)
        }
        val _tmpLeaveTime: String? = entity.leaveTime
        if (_tmpLeaveTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLeaveTime)
        }
        val _tmpDatetimeNote: String? = entity.datetimeNote
        if (_tmpDatetimeNote == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDatetimeNote)
        }
        // The nullable Int columns day, dwellMinutes and detourMeters are widened to Long when
        // present and stored as NULL when absent.
        val _tmpDay: Int? = entity.day
        if (_tmpDay == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDay.toLong())
        }
        // priority is a non-null Int and always gets a numeric value.
        statement.bindLong(14, entity.priority.toLong())
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpStatus)
        }
        val _tmpDwellMinutes: Int? = entity.dwellMinutes
        if (_tmpDwellMinutes == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpDwellMinutes.toLong())
        }
        val _tmpTravelThereUsingTransportMode: String? = entity.travelThereUsingTransportMode
        if (_tmpTravelThereUsingTransportMode == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpTravelThereUsingTransportMode)
        }
        // The travel duration and distance are Doubles and are stored with bindDouble, so they
        // keep their fractional part, such as 12.5.
        val _tmpTravelDurationS: Double? = entity.travelDurationS
        if (_tmpTravelDurationS == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpTravelDurationS)
        }
        val _tmpTravelDistanceM: Double? = entity.travelDistanceM
        if (_tmpTravelDistanceM == null) {
          statement.bindNull(19)
        } else {
          statement.bindDouble(19, _tmpTravelDistanceM)
        }
        val _tmpDetourMeters: Int? = entity.detourMeters
        if (_tmpDetourMeters == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpDetourMeters.toLong())
        }
        val _tmpAddressId: Long? = entity.addressId
        if (_tmpAddressId == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpAddressId)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpNote)
        }
      }
    }
    // The update adapter's handle binds one entity and runs the UPDATE, which changes at most the
    // one row whose id equals entity.id.
    this.__updateAdapterOfPlaceEntity = object : EntityDeleteOrUpdateAdapter<PlaceEntity>() {
      // SET also rewrites id with the same value that WHERE matches, so the key stays as it was.
      // OR ABORT means that a constraint violation stops this statement and undoes its changes,
      // and the resulting error reaches the caller of update. An entity whose id matches no row
      // changes nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `places` SET `id` = ?,`tripId` = ?,`serverPlaceId` = ?,`type` = ?,`sortOrder` = ?,`name` = ?,`worthLookingUpOnMaps` = ?,`arriveDate` = ?,`arriveTime` = ?,`leaveDate` = ?,`leaveTime` = ?,`datetimeNote` = ?,`day` = ?,`priority` = ?,`status` = ?,`dwellMinutes` = ?,`travelThereUsingTransportMode` = ?,`travelDurationS` = ?,`travelDistanceM` = ?,`detourMeters` = ?,`addressId` = ?,`note` = ? WHERE `id` = ?"

      // Positions 1 to 22 are bound exactly as in the insert adapter, so an edit to one bind must
      // be mirrored in the other.
      protected override fun bind(statement: SQLiteStatement, entity: PlaceEntity) {
        // Position 1 fills SET id. The WHERE id is bound separately at position 23 at the end of
        // this method.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        val _tmpServerPlaceId: Long? = entity.serverPlaceId
        if (_tmpServerPlaceId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServerPlaceId)
        }
        statement.bindText(4, entity.type)
        statement.bindLong(5, entity.sortOrder.toLong())
        statement.bindText(6, entity.name)
        val _tmp: Int = if (entity.worthLookingUpOnMaps) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpArriveDate: String? = entity.arriveDate
        if (_tmpArriveDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpArriveDate)
        }
        val _tmpArriveTime: String? = entity.arriveTime
        if (_tmpArriveTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpArriveTime)
        }
        val _tmpLeaveDate: String? = entity.leaveDate
        if (_tmpLeaveDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLeaveDate)
        }
        val _tmpLeaveTime: String? = entity.leaveTime
        if (_tmpLeaveTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLeaveTime)
        }
        val _tmpDatetimeNote: String? = entity.datetimeNote
        if (_tmpDatetimeNote == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDatetimeNote)
        }
        val _tmpDay: Int? = entity.day
        if (_tmpDay == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpDay.toLong())
        }
        statement.bindLong(14, entity.priority.toLong())
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpStatus)
        }
        val _tmpDwellMinutes: Int? = entity.dwellMinutes
        if (_tmpDwellMinutes == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpDwellMinutes.toLong())
        }
        val _tmpTravelThereUsingTransportMode: String? = entity.travelThereUsingTransportMode
        if (_tmpTravelThereUsingTransportMode == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpTravelThereUsingTransportMode)
        }
        val _tmpTravelDurationS: Double? = entity.travelDurationS
        if (_tmpTravelDurationS == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpTravelDurationS)
        }
        val _tmpTravelDistanceM: Double? = entity.travelDistanceM
        if (_tmpTravelDistanceM == null) {
          statement.bindNull(19)
        } else {
          statement.bindDouble(19, _tmpTravelDistanceM)
        }
        val _tmpDetourMeters: Int? = entity.detourMeters
        if (_tmpDetourMeters == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpDetourMeters.toLong())
        }
        val _tmpAddressId: Long? = entity.addressId
        if (_tmpAddressId == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpAddressId)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpNote)
        }
        // Position 23 is the WHERE id. Binding entity.id here selects the row to overwrite, so an
        // entity with id 0 reaches no row unless a row with id 0 exists.
        statement.bindLong(23, entity.id)
      }
    }
  }

  /**
   * The flags passed to performSuspending mark this as a write that runs inside one transaction,
   * so the whole batch commits together. A failure part way through rolls back the rows already
   * inserted from this call. The returned list holds one row id per entity, in the same order as
   * rows.
   */
  public override suspend fun insertAll(rows: List<PlaceEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfPlaceEntity.insertAndReturnIdsList(_connection, rows)
    // The ids are passed back unchanged. For an entity that had id 0, this is where the caller
    // learns the key the database chose.
    _result
  }

  /**
   * Runs the update adapter in a write transaction. The number of rows changed by handle is not
   * returned, so callers cannot tell from this method whether the id existed.
   */
  public override suspend fun update(row: PlaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPlaceEntity.handle(_connection, row)
  }

  /**
   * Returns every place of a trip across all types, in a stable order. An unknown tripId gives an
   * empty list.
   */
  public override suspend fun getByTripId(tripId: Long): List<PlaceEntity> {
    // The rows are grouped by type and, within a type, ordered by sortOrder, with id breaking
    // ties. For example, rows (type A, sortOrder 2, id 5), (A, 2, 3) and (B, 0, 1) come back as
    // ids 3, 5, 1.
    val _sql: String = "SELECT * FROM places WHERE tripId = ? ORDER BY type ASC, sortOrder ASC, id ASC"
    // The flags mark this as a read-only call that does not open a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try block covers binding, column lookup and mapping, so the finally below closes the
      // statement even when a lookup throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        // Column positions are resolved by name once, before the loop. getColumnIndexOrThrow
        // throws if a name is missing from the result, which guards SELECT * against a schema that
        // has drifted from PlaceEntity.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerPlaceId: Int = getColumnIndexOrThrow(_stmt, "serverPlaceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfWorthLookingUpOnMaps: Int = getColumnIndexOrThrow(_stmt, "worthLookingUpOnMaps")
        val _columnIndexOfArriveDate: Int = getColumnIndexOrThrow(_stmt, "arriveDate")
        val _columnIndexOfArriveTime: Int = getColumnIndexOrThrow(_stmt, "arriveTime")
        val _columnIndexOfLeaveDate: Int = getColumnIndexOrThrow(_stmt, "leaveDate")
        val _columnIndexOfLeaveTime: Int = getColumnIndexOrThrow(_stmt, "leaveTime")
        val _columnIndexOfDatetimeNote: Int = getColumnIndexOrThrow(_stmt, "datetimeNote")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDwellMinutes: Int = getColumnIndexOrThrow(_stmt, "dwellMinutes")
        val _columnIndexOfTravelThereUsingTransportMode: Int = getColumnIndexOrThrow(_stmt, "travelThereUsingTransportMode")
        val _columnIndexOfTravelDurationS: Int = getColumnIndexOrThrow(_stmt, "travelDurationS")
        val _columnIndexOfTravelDistanceM: Int = getColumnIndexOrThrow(_stmt, "travelDistanceM")
        val _columnIndexOfDetourMeters: Int = getColumnIndexOrThrow(_stmt, "detourMeters")
        val _columnIndexOfAddressId: Int = getColumnIndexOrThrow(_stmt, "addressId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        // The rows are gathered into a new list, so the list is empty when no row matches.
        val _result: MutableList<PlaceEntity> = mutableListOf()
        // step moves to the next row and returns false once the rows are used up. Each pass builds
        // exactly one PlaceEntity.
        while (_stmt.step()) {
          val _item: PlaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerPlaceId: Long?
          if (_stmt.isNull(_columnIndexOfServerPlaceId)) {
            _tmpServerPlaceId = null
          } else {
            _tmpServerPlaceId = _stmt.getLong(_columnIndexOfServerPlaceId)
          }
          val _tmpType: String
          // type and name are read with getText and no isNull check, because the entity declares
          // them non-null.
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSortOrder: Int
          // Integer columns are read as Long and narrowed with toInt. A stored value outside the
          // Int range would wrap rather than fail, and this applies to sortOrder, priority, day,
          // dwellMinutes and detourMeters alike.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpWorthLookingUpOnMaps: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWorthLookingUpOnMaps).toInt()
          // Any nonzero stored value counts as true. For example, 1 and 2 both give true, and only
          // 0 gives false.
          _tmpWorthLookingUpOnMaps = _tmp != 0
          val _tmpArriveDate: String?
          if (_stmt.isNull(_columnIndexOfArriveDate)) {
            _tmpArriveDate = null
          } else {
            _tmpArriveDate = _stmt.getText(_columnIndexOfArriveDate)
          }
          val _tmpArriveTime: String?
          if (_stmt.isNull(_columnIndexOfArriveTime)) {
            _tmpArriveTime = null
          } else {
            _tmpArriveTime = _stmt.getText(_columnIndexOfArriveTime)
          }
          val _tmpLeaveDate: String?
          if (_stmt.isNull(_columnIndexOfLeaveDate)) {
            _tmpLeaveDate = null
          } else {
            _tmpLeaveDate = _stmt.getText(_columnIndexOfLeaveDate)
          }
          val _tmpLeaveTime: String?
          if (_stmt.isNull(_columnIndexOfLeaveTime)) {
            _tmpLeaveTime = null
          } else {
            _tmpLeaveTime = _stmt.getText(_columnIndexOfLeaveTime)
          }
          val _tmpDatetimeNote: String?
          if (_stmt.isNull(_columnIndexOfDatetimeNote)) {
            _tmpDatetimeNote = null
          } else {
            _tmpDatetimeNote = _stmt.getText(_columnIndexOfDatetimeNote)
          }
          val _tmpDay: Int?
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null
          } else {
            _tmpDay = _stmt.getLong(_columnIndexOfDay).toInt()
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpDwellMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDwellMinutes)) {
            _tmpDwellMinutes = null
          } else {
            _tmpDwellMinutes = _stmt.getLong(_columnIndexOfDwellMinutes).toInt()
          }
          val _tmpTravelThereUsingTransportMode: String?
          if (_stmt.isNull(_columnIndexOfTravelThereUsingTransportMode)) {
            _tmpTravelThereUsingTransportMode = null
          } else {
            _tmpTravelThereUsingTransportMode = _stmt.getText(_columnIndexOfTravelThereUsingTransportMode)
          }
          val _tmpTravelDurationS: Double?
          if (_stmt.isNull(_columnIndexOfTravelDurationS)) {
            _tmpTravelDurationS = null
          } else {
            _tmpTravelDurationS = _stmt.getDouble(_columnIndexOfTravelDurationS)
          }
          val _tmpTravelDistanceM: Double?
          if (_stmt.isNull(_columnIndexOfTravelDistanceM)) {
            _tmpTravelDistanceM = null
          } else {
            _tmpTravelDistanceM = _stmt.getDouble(_columnIndexOfTravelDistanceM)
          }
          val _tmpDetourMeters: Int?
          if (_stmt.isNull(_columnIndexOfDetourMeters)) {
            _tmpDetourMeters = null
          } else {
            _tmpDetourMeters = _stmt.getLong(_columnIndexOfDetourMeters).toInt()
          }
          val _tmpAddressId: Long?
          if (_stmt.isNull(_columnIndexOfAddressId)) {
            _tmpAddressId = null
          } else {
            _tmpAddressId = _stmt.getLong(_columnIndexOfAddressId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          // The constructor arguments follow PlaceEntity's parameter order, which matches the
          // column order used by the insert and update binds.
          _item = PlaceEntity(_tmpId,_tmpTripId,_tmpServerPlaceId,_tmpType,_tmpSortOrder,_tmpName,_tmpWorthLookingUpOnMaps,_tmpArriveDate,_tmpArriveTime,_tmpLeaveDate,_tmpLeaveTime,_tmpDatetimeNote,_tmpDay,_tmpPriority,_tmpStatus,_tmpDwellMinutes,_tmpTravelThereUsingTransportMode,_tmpTravelDurationS,_tmpTravelDistanceM,_tmpDetourMeters,_tmpAddressId,_tmpNote)
          _result.add(_item)
        }
        // The block's last expression is the filled list, and performSuspending returns it.
        _result
      } finally {
        // The statement is closed on both the normal and the failing path, so the native statement
        // is released even when mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getByTripId, narrowed to one type within the trip. A type with no places gives
   * an empty list.
   */
  public override suspend fun getByType(tripId: Long, type: String): List<PlaceEntity> {
    // Because type is fixed by the WHERE clause, ordering needs only sortOrder with id as the
    // tie-break. observeByType uses this same SQL.
    val _sql: String = "SELECT * FROM places WHERE tripId = ? AND type = ? ORDER BY sortOrder ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        // type is bound as text and compared exactly, so the match is case-sensitive here, unlike
        // the status check in getCurrentStopName.
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerPlaceId: Int = getColumnIndexOrThrow(_stmt, "serverPlaceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfWorthLookingUpOnMaps: Int = getColumnIndexOrThrow(_stmt, "worthLookingUpOnMaps")
        val _columnIndexOfArriveDate: Int = getColumnIndexOrThrow(_stmt, "arriveDate")
        val _columnIndexOfArriveTime: Int = getColumnIndexOrThrow(_stmt, "arriveTime")
        val _columnIndexOfLeaveDate: Int = getColumnIndexOrThrow(_stmt, "leaveDate")
        val _columnIndexOfLeaveTime: Int = getColumnIndexOrThrow(_stmt, "leaveTime")
        val _columnIndexOfDatetimeNote: Int = getColumnIndexOrThrow(_stmt, "datetimeNote")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDwellMinutes: Int = getColumnIndexOrThrow(_stmt, "dwellMinutes")
        val _columnIndexOfTravelThereUsingTransportMode: Int = getColumnIndexOrThrow(_stmt, "travelThereUsingTransportMode")
        val _columnIndexOfTravelDurationS: Int = getColumnIndexOrThrow(_stmt, "travelDurationS")
        val _columnIndexOfTravelDistanceM: Int = getColumnIndexOrThrow(_stmt, "travelDistanceM")
        val _columnIndexOfDetourMeters: Int = getColumnIndexOrThrow(_stmt, "detourMeters")
        val _columnIndexOfAddressId: Int = getColumnIndexOrThrow(_stmt, "addressId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<PlaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerPlaceId: Long?
          if (_stmt.isNull(_columnIndexOfServerPlaceId)) {
            _tmpServerPlaceId = null
          } else {
            _tmpServerPlaceId = _stmt.getLong(_columnIndexOfServerPlaceId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpWorthLookingUpOnMaps: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWorthLookingUpOnMaps).toInt()
          _tmpWorthLookingUpOnMaps = _tmp != 0
          val _tmpArriveDate: String?
          if (_stmt.isNull(_columnIndexOfArriveDate)) {
            _tmpArriveDate = null
          } else {
            _tmpArriveDate = _stmt.getText(_columnIndexOfArriveDate)
          }
          val _tmpArriveTime: String?
          if (_stmt.isNull(_columnIndexOfArriveTime)) {
            _tmpArriveTime = null
          } else {
            _tmpArriveTime = _stmt.getText(_columnIndexOfArriveTime)
          }
          val _tmpLeaveDate: String?
          if (_stmt.isNull(_columnIndexOfLeaveDate)) {
            _tmpLeaveDate = null
          } else {
            _tmpLeaveDate = _stmt.getText(_columnIndexOfLeaveDate)
          }
          val _tmpLeaveTime: String?
          if (_stmt.isNull(_columnIndexOfLeaveTime)) {
            _tmpLeaveTime = null
          } else {
            _tmpLeaveTime = _stmt.getText(_columnIndexOfLeaveTime)
          }
          val _tmpDatetimeNote: String?
          if (_stmt.isNull(_columnIndexOfDatetimeNote)) {
            _tmpDatetimeNote = null
          } else {
            _tmpDatetimeNote = _stmt.getText(_columnIndexOfDatetimeNote)
          }
          val _tmpDay: Int?
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null
          } else {
            _tmpDay = _stmt.getLong(_columnIndexOfDay).toInt()
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpDwellMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDwellMinutes)) {
            _tmpDwellMinutes = null
          } else {
            _tmpDwellMinutes = _stmt.getLong(_columnIndexOfDwellMinutes).toInt()
          }
          val _tmpTravelThereUsingTransportMode: String?
          if (_stmt.isNull(_columnIndexOfTravelThereUsingTransportMode)) {
            _tmpTravelThereUsingTransportMode = null
          } else {
            _tmpTravelThereUsingTransportMode = _stmt.getText(_columnIndexOfTravelThereUsingTransportMode)
          }
          val _tmpTravelDurationS: Double?
          if (_stmt.isNull(_columnIndexOfTravelDurationS)) {
            _tmpTravelDurationS = null
          } else {
            _tmpTravelDurationS = _stmt.getDouble(_columnIndexOfTravelDurationS)
          }
          val _tmpTravelDistanceM: Double?
          if (_stmt.isNull(_columnIndexOfTravelDistanceM)) {
            _tmpTravelDistanceM = null
          } else {
            _tmpTravelDistanceM = _stmt.getDouble(_columnIndexOfTravelDistanceM)
          }
          val _tmpDetourMeters: Int?
          if (_stmt.isNull(_columnIndexOfDetourMeters)) {
            _tmpDetourMeters = null
          } else {
            _tmpDetourMeters = _stmt.getLong(_columnIndexOfDetourMeters).toInt()
          }
          val _tmpAddressId: Long?
          if (_stmt.isNull(_columnIndexOfAddressId)) {
            _tmpAddressId = null
          } else {
            _tmpAddressId = _stmt.getLong(_columnIndexOfAddressId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item = PlaceEntity(_tmpId,_tmpTripId,_tmpServerPlaceId,_tmpType,_tmpSortOrder,_tmpName,_tmpWorthLookingUpOnMaps,_tmpArriveDate,_tmpArriveTime,_tmpLeaveDate,_tmpLeaveTime,_tmpDatetimeNote,_tmpDay,_tmpPriority,_tmpStatus,_tmpDwellMinutes,_tmpTravelThereUsingTransportMode,_tmpTravelDurationS,_tmpTravelDistanceM,_tmpDetourMeters,_tmpAddressId,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the places of a trip whose serverPlaceId is still NULL. A trip with no places, or one
   * where every place has a server id, gives 0.
   */
  public override suspend fun countWithoutServerId(tripId: Long): Int {
    // The NULL test must use IS NULL, because comparing with = NULL is never true in SQL.
    val _sql: String = "SELECT COUNT(*) FROM places WHERE tripId = ? AND serverPlaceId IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _result: Int
        // COUNT(*) always returns one row, even when nothing matches, so this branch normally runs
        // and reads column 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // This fallback gives 0 if the statement yields no row at all.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the name of the first place of the given trip and type whose status reads as current
   * in any letter case, or null if there is none.
   */
  public override suspend fun getCurrentStopName(tripId: Long, type: String): String? {
    // UPPER makes the status comparison case-insensitive, so "current", "Current" and "CURRENT"
    // all match, while "current " with a trailing space does not. IFNULL turns a NULL status into
    // an empty string, which never equals 'CURRENT', so such rows are skipped. When several rows
    // match, the ordering together with LIMIT 1 picks the lowest sortOrder, then the lowest id.
    // trimMargin strips the leading bar markers from the multi-line text.
    val _sql: String = """
        |
        |        SELECT name FROM places
        |        WHERE tripId = ? AND type = ? AND UPPER(IFNULL(status, '')) = 'CURRENT'
        |        ORDER BY sortOrder ASC, id ASC
        |        LIMIT 1
        |        
        """.trimMargin()
    // This is a read-only call with no transaction, like the other queries.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          // With no matching row, step returns false and the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow rather than suspending. Room runs the query when the flow is collected and
   * again after each change to the places table, and each emission is a freshly built list.
   */
  public override fun observeByType(tripId: Long, type: String): Flow<List<PlaceEntity>> {
    // The SQL and ordering are the same as getByType, so a one-shot read and the observed list
    // agree on order.
    val _sql: String = "SELECT * FROM places WHERE tripId = ? AND type = ? ORDER BY sortOrder ASC, id ASC"
    // The second argument is false, so each run is not wrapped in a transaction. The array lists
    // the tables whose changes cause the query to run again; a write to any other table does not
    // trigger a new emission.
    return createFlow(__db, false, arrayOf("places")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerPlaceId: Int = getColumnIndexOrThrow(_stmt, "serverPlaceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfWorthLookingUpOnMaps: Int = getColumnIndexOrThrow(_stmt, "worthLookingUpOnMaps")
        val _columnIndexOfArriveDate: Int = getColumnIndexOrThrow(_stmt, "arriveDate")
        val _columnIndexOfArriveTime: Int = getColumnIndexOrThrow(_stmt, "arriveTime")
        val _columnIndexOfLeaveDate: Int = getColumnIndexOrThrow(_stmt, "leaveDate")
        val _columnIndexOfLeaveTime: Int = getColumnIndexOrThrow(_stmt, "leaveTime")
        val _columnIndexOfDatetimeNote: Int = getColumnIndexOrThrow(_stmt, "datetimeNote")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDwellMinutes: Int = getColumnIndexOrThrow(_stmt, "dwellMinutes")
        val _columnIndexOfTravelThereUsingTransportMode: Int = getColumnIndexOrThrow(_stmt, "travelThereUsingTransportMode")
        val _columnIndexOfTravelDurationS: Int = getColumnIndexOrThrow(_stmt, "travelDurationS")
        val _columnIndexOfTravelDistanceM: Int = getColumnIndexOrThrow(_stmt, "travelDistanceM")
        val _columnIndexOfDetourMeters: Int = getColumnIndexOrThrow(_stmt, "detourMeters")
        val _columnIndexOfAddressId: Int = getColumnIndexOrThrow(_stmt, "addressId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<PlaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerPlaceId: Long?
          if (_stmt.isNull(_columnIndexOfServerPlaceId)) {
            _tmpServerPlaceId = null
          } else {
            _tmpServerPlaceId = _stmt.getLong(_columnIndexOfServerPlaceId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpWorthLookingUpOnMaps: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWorthLookingUpOnMaps).toInt()
          _tmpWorthLookingUpOnMaps = _tmp != 0
          val _tmpArriveDate: String?
          if (_stmt.isNull(_columnIndexOfArriveDate)) {
            _tmpArriveDate = null
          } else {
            _tmpArriveDate = _stmt.getText(_columnIndexOfArriveDate)
          }
          val _tmpArriveTime: String?
          if (_stmt.isNull(_columnIndexOfArriveTime)) {
            _tmpArriveTime = null
          } else {
            _tmpArriveTime = _stmt.getText(_columnIndexOfArriveTime)
          }
          val _tmpLeaveDate: String?
          if (_stmt.isNull(_columnIndexOfLeaveDate)) {
            _tmpLeaveDate = null
          } else {
            _tmpLeaveDate = _stmt.getText(_columnIndexOfLeaveDate)
          }
          val _tmpLeaveTime: String?
          if (_stmt.isNull(_columnIndexOfLeaveTime)) {
            _tmpLeaveTime = null
          } else {
            _tmpLeaveTime = _stmt.getText(_columnIndexOfLeaveTime)
          }
          val _tmpDatetimeNote: String?
          if (_stmt.isNull(_columnIndexOfDatetimeNote)) {
            _tmpDatetimeNote = null
          } else {
            _tmpDatetimeNote = _stmt.getText(_columnIndexOfDatetimeNote)
          }
          val _tmpDay: Int?
          if (_stmt.isNull(_columnIndexOfDay)) {
            _tmpDay = null
          } else {
            _tmpDay = _stmt.getLong(_columnIndexOfDay).toInt()
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpDwellMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDwellMinutes)) {
            _tmpDwellMinutes = null
          } else {
            _tmpDwellMinutes = _stmt.getLong(_columnIndexOfDwellMinutes).toInt()
          }
          val _tmpTravelThereUsingTransportMode: String?
          if (_stmt.isNull(_columnIndexOfTravelThereUsingTransportMode)) {
            _tmpTravelThereUsingTransportMode = null
          } else {
            _tmpTravelThereUsingTransportMode = _stmt.getText(_columnIndexOfTravelThereUsingTransportMode)
          }
          val _tmpTravelDurationS: Double?
          if (_stmt.isNull(_columnIndexOfTravelDurationS)) {
            _tmpTravelDurationS = null
          } else {
            _tmpTravelDurationS = _stmt.getDouble(_columnIndexOfTravelDurationS)
          }
          val _tmpTravelDistanceM: Double?
          if (_stmt.isNull(_columnIndexOfTravelDistanceM)) {
            _tmpTravelDistanceM = null
          } else {
            _tmpTravelDistanceM = _stmt.getDouble(_columnIndexOfTravelDistanceM)
          }
          val _tmpDetourMeters: Int?
          if (_stmt.isNull(_columnIndexOfDetourMeters)) {
            _tmpDetourMeters = null
          } else {
            _tmpDetourMeters = _stmt.getLong(_columnIndexOfDetourMeters).toInt()
          }
          val _tmpAddressId: Long?
          if (_stmt.isNull(_columnIndexOfAddressId)) {
            _tmpAddressId = null
          } else {
            _tmpAddressId = _stmt.getLong(_columnIndexOfAddressId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item = PlaceEntity(_tmpId,_tmpTripId,_tmpServerPlaceId,_tmpType,_tmpSortOrder,_tmpName,_tmpWorthLookingUpOnMaps,_tmpArriveDate,_tmpArriveTime,_tmpLeaveDate,_tmpLeaveTime,_tmpDatetimeNote,_tmpDay,_tmpPriority,_tmpStatus,_tmpDwellMinutes,_tmpTravelThereUsingTransportMode,_tmpTravelDurationS,_tmpTravelDistanceM,_tmpDetourMeters,_tmpAddressId,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the status column of one place and leaves the other columns untouched. An id with no
   * row changes nothing and raises no error. Writes to places also cause observeByType flows to
   * emit again.
   */
  public override suspend fun updateStatus(id: Long, status: String) {
    val _sql: String = "UPDATE places SET status = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The status text is stored exactly as given, and getCurrentStopName later matches it
        // without regard to case.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step runs the UPDATE. Its result is not checked, because an UPDATE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the dwell time of one place. Passing null stores NULL, which the readers turn
   * back into a null dwellMinutes.
   */
  public override suspend fun updateDwellMinutes(id: Long, dwellMinutes: Int?) {
    val _sql: String = "UPDATE places SET dwellMinutes = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null argument has to be bound with bindNull, because bindLong takes only a non-null
        // value.
        if (dwellMinutes == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, dwellMinutes.toLong())
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most one place, the one with this id. A missing id deletes nothing.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM places WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every place of one type within a trip and leaves the trip's other types in place. The
   * type is compared exactly, as in getByType.
   */
  public override suspend fun deleteByType(tripId: Long, type: String) {
    val _sql: String = "DELETE FROM places WHERE tripId = ? AND type = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every place belonging to the trip, whatever its type.
   */
  public override suspend fun deleteByTripId(tripId: Long) {
    val _sql: String = "DELETE FROM places WHERE tripId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the places table for all trips. Because there is no WHERE clause, every row goes in
   * one statement inside the write transaction.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM places"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks the companion for the type converters this class needs.
   */
  public companion object {
    /**
     * The list is empty because every PlaceEntity field maps straight to an SQLite integer, real
     * or text value, so no converter class takes part.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
