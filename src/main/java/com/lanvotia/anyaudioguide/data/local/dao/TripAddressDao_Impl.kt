/*
 * Implements TripAddressDao against the trip_addresses table through Room's statement-level API.
 * Two adapters are built once in init and turn an entity into bound statement parameters, one for
 * batch insert and one for single-row update. getByTripId and observeByTripId read rows back field
 * by field in the same column order. Inserts, updates and deletes run inside a write transaction
 * via performSuspending. The one-shot read uses a read-only connection, and the observing read is
 * re-run by Room whenever trip_addresses changes.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every method gets its connection from the database passed in. The adapters are created once and
 * reused by every insertAll and update call, so each write's SQL and binding rules live in one
 * place.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "LocalVariableName", "MayBeConstant", "LocalVariableType")
public class TripAddressDao_Impl(
  __db: RoomDatabase,
) : TripAddressDao {
  /**
   * Passed to performSuspending and createFlow, which open the connections and, for writes, the
   * transactions.
   */
  private val __db: RoomDatabase

  /**
   * Batch insert adapter; its SQL replaces a conflicting row instead of failing.
   */
  private val __insertAdapterOfTripAddressEntity: EntityInsertAdapter<TripAddressEntity>

  /**
   * Single-row update adapter keyed on id; it binds nine parameters: the eight columns, then the
   * id again for the WHERE clause.
   */
  private val __updateAdapterOfTripAddressEntity: EntityDeleteOrUpdateAdapter<TripAddressEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTripAddressEntity = object : EntityInsertAdapter<TripAddressEntity>() {
      // nullif turns a bound id of 0 into NULL, so an entity with id 0 is not stored under a
      // literal 0. An entity with id 12 keeps 12, and if row 12 already exists, OR REPLACE deletes
      // it and writes the new one.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trip_addresses` (`id`,`tripId`,`serverAddressId`,`address`,`latitude`,`longitude`,`mapsPlaceId`,`mapsPlaceSearchTerm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in the SQL: 1 id, 2 tripId, 3
      // serverAddressId, 4 address, 5 latitude, 6 longitude, 7 mapsPlaceId, 8 mapsPlaceSearchTerm.
      // Changing the order on one side without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TripAddressEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        // Each nullable property is read into a local val so the null check smart-casts it for the
        // typed bind. A null is written as SQL NULL rather than a default such as 0 or an empty
        // string.
        val _tmpServerAddressId: Long? = entity.serverAddressId
        if (_tmpServerAddressId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServerAddressId)
        }
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAddress)
        }
        // A missing coordinate stays NULL rather than 0.0, so a stored 0.0 remains distinguishable
        // from no value.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLongitude)
        }
        val _tmpMapsPlaceId: String? = entity.mapsPlaceId
        if (_tmpMapsPlaceId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMapsPlaceId)
        }
        val _tmpMapsPlaceSearchTerm: String? = entity.mapsPlaceSearchTerm
        if (_tmpMapsPlaceSearchTerm == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMapsPlaceSearchTerm)
        }
      }
    }
    this.__updateAdapterOfTripAddressEntity = object :
        EntityDeleteOrUpdateAdapter<TripAddressEntity>() {
      // If no row has the bound id, nothing changes and no error is raised. A constraint violation
      // aborts the statement, which makes the surrounding performSuspending call throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `trip_addresses` SET `id` = ?,`tripId` = ?,`serverAddressId` = ?,`address` = ?,`latitude` = ?,`longitude` = ?,`mapsPlaceId` = ?,`mapsPlaceSearchTerm` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TripAddressEntity) {
        // Parameters 1 to 8 mirror the insert binding exactly.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        val _tmpServerAddressId: Long? = entity.serverAddressId
        if (_tmpServerAddressId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServerAddressId)
        }
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAddress)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLongitude)
        }
        val _tmpMapsPlaceId: String? = entity.mapsPlaceId
        if (_tmpMapsPlaceId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpMapsPlaceId)
        }
        val _tmpMapsPlaceSearchTerm: String? = entity.mapsPlaceSearchTerm
        if (_tmpMapsPlaceSearchTerm == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMapsPlaceSearchTerm)
        }
        // Parameter 9 feeds WHERE `id` = ?. Because parameter 1 binds the same id, an update never
        // moves a row to another id; for example, an entity with id 7 sets id = 7 where id = 7.
        statement.bindLong(9, entity.id)
      }
    }
  }

  /**
   * The whole batch runs in one write transaction (read-only false, transaction true), so an
   * exception on any row rolls back the rows written before it. The returned list holds one row id
   * per input entity, in input order.
   */
  public override suspend fun insertAll(rows: List<TripAddressEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfTripAddressEntity.insertAndReturnIdsList(_connection, rows)
    _result
  }

  /**
   * Writes one entity by its id inside a write transaction. The affected-row count that handle
   * produces is not returned, so the caller cannot tell whether a row matched.
   */
  public override suspend fun update(row: TripAddressEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTripAddressEntity.handle(_connection, row)
  }

  /**
   * One-shot read on a read-only connection without a transaction. Rows come back in ascending id
   * order, and an unknown tripId yields an empty list.
   */
  public override suspend fun getByTripId(tripId: Long): List<TripAddressEntity> {
    val _sql: String = "SELECT * FROM trip_addresses WHERE tripId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        // Column positions are resolved once per query, before stepping, and the lookup throws if
        // the result lacks an expected column. Because the query uses SELECT *, the positions
        // depend on the table, not on this code.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerAddressId: Int = getColumnIndexOrThrow(_stmt, "serverAddressId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfMapsPlaceId: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceId")
        val _columnIndexOfMapsPlaceSearchTerm: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceSearchTerm")
        val _result: MutableList<TripAddressEntity> = mutableListOf()
        // step() advances one row at a time and returns false after the last one. id and tripId
        // are read without a null check; every other column is tested with isNull first, because
        // getLong or getDouble on NULL yields 0 instead of null.
        while (_stmt.step()) {
          val _item: TripAddressEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerAddressId: Long?
          if (_stmt.isNull(_columnIndexOfServerAddressId)) {
            _tmpServerAddressId = null
          } else {
            _tmpServerAddressId = _stmt.getLong(_columnIndexOfServerAddressId)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpMapsPlaceId: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceId)) {
            _tmpMapsPlaceId = null
          } else {
            _tmpMapsPlaceId = _stmt.getText(_columnIndexOfMapsPlaceId)
          }
          val _tmpMapsPlaceSearchTerm: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceSearchTerm)) {
            _tmpMapsPlaceSearchTerm = null
          } else {
            _tmpMapsPlaceSearchTerm = _stmt.getText(_columnIndexOfMapsPlaceSearchTerm)
          }
          // The arguments are positional, so their order must match the parameter order of the
          // TripAddressEntity constructor.
          _item = TripAddressEntity(_tmpId,_tmpTripId,_tmpServerAddressId,_tmpAddress,_tmpLatitude,_tmpLongitude,_tmpMapsPlaceId,_tmpMapsPlaceSearchTerm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspend: it returns a cold Flow that runs the same query as getByTripId when collected.
   * Room re-runs the query each time it reports a change to trip_addresses, emitting a fresh list
   * every time. The false argument keeps the query outside a transaction.
   */
  public override fun observeByTripId(tripId: Long): Flow<List<TripAddressEntity>> {
    val _sql: String = "SELECT * FROM trip_addresses WHERE tripId = ? ORDER BY id"
    return createFlow(__db, false, arrayOf("trip_addresses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerAddressId: Int = getColumnIndexOrThrow(_stmt, "serverAddressId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfMapsPlaceId: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceId")
        val _columnIndexOfMapsPlaceSearchTerm: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceSearchTerm")
        val _result: MutableList<TripAddressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripAddressEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerAddressId: Long?
          if (_stmt.isNull(_columnIndexOfServerAddressId)) {
            _tmpServerAddressId = null
          } else {
            _tmpServerAddressId = _stmt.getLong(_columnIndexOfServerAddressId)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpMapsPlaceId: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceId)) {
            _tmpMapsPlaceId = null
          } else {
            _tmpMapsPlaceId = _stmt.getText(_columnIndexOfMapsPlaceId)
          }
          val _tmpMapsPlaceSearchTerm: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceSearchTerm)) {
            _tmpMapsPlaceSearchTerm = null
          } else {
            _tmpMapsPlaceSearchTerm = _stmt.getText(_columnIndexOfMapsPlaceSearchTerm)
          }
          _item = TripAddressEntity(_tmpId,_tmpTripId,_tmpServerAddressId,_tmpAddress,_tmpLatitude,_tmpLongitude,_tmpMapsPlaceId,_tmpMapsPlaceSearchTerm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every address of the trip with a single statement inside a write transaction; a trip
   * with no addresses is a no-op. Because it changes trip_addresses, active observeByTripId flows
   * emit again.
   */
  public override suspend fun deleteByTripId(tripId: Long): Unit {
    val _sql: String = "DELETE FROM trip_addresses WHERE tripId = ?"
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
   * Matches id exactly, so it deletes at most one row; an unknown id changes nothing.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM trip_addresses WHERE id = ?"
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

  public companion object {
    /**
     * The list is empty because every mapped field is a Long, Double or String that SQLite stores
     * directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<out Any>> = emptyList()
  }
}
