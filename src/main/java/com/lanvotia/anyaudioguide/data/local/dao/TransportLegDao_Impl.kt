package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class TransportLegDao_Impl(
  __db: RoomDatabase,
) : TransportLegDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTransportLegEntity: EntityInsertAdapter<TransportLegEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTransportLegEntity = object : EntityInsertAdapter<TransportLegEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `transport_legs` (`id`,`tripId`,`serverTransportLegId`,`sortOrder`,`mode`,`fromServerPlaceId`,`toServerPlaceId`,`fromStopName`,`toStopName`,`fromDate`,`toDate`,`fromTime`,`toTime`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TransportLegEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        val _tmpServerTransportLegId: Long? = entity.serverTransportLegId
        if (_tmpServerTransportLegId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServerTransportLegId)
        }
        statement.bindLong(4, entity.sortOrder.toLong())
        statement.bindText(5, entity.mode)
        val _tmpFromServerPlaceId: Long? = entity.fromServerPlaceId
        if (_tmpFromServerPlaceId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpFromServerPlaceId)
        }
        val _tmpToServerPlaceId: Long? = entity.toServerPlaceId
        if (_tmpToServerPlaceId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpToServerPlaceId)
        }
        val _tmpFromStopName: String? = entity.fromStopName
        if (_tmpFromStopName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFromStopName)
        }
        val _tmpToStopName: String? = entity.toStopName
        if (_tmpToStopName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpToStopName)
        }
        val _tmpFromDate: String? = entity.fromDate
        if (_tmpFromDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFromDate)
        }
        val _tmpToDate: String? = entity.toDate
        if (_tmpToDate == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpToDate)
        }
        val _tmpFromTime: String? = entity.fromTime
        if (_tmpFromTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFromTime)
        }
        val _tmpToTime: String? = entity.toTime
        if (_tmpToTime == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpToTime)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpNotes)
        }
      }
    }
  }

  public override suspend fun insertAll(rows: List<TransportLegEntity>): List<Long> = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    val _result: List<Long> = __insertAdapterOfTransportLegEntity.insertAndReturnIdsList(_connection, rows)
    _result
  }

  public override suspend fun getByTripId(tripId: Long): List<TransportLegEntity> {
    val _sql: String = "SELECT * FROM transport_legs WHERE tripId = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerTransportLegId: Int = getColumnIndexOrThrow(_stmt, "serverTransportLegId")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfFromServerPlaceId: Int = getColumnIndexOrThrow(_stmt, "fromServerPlaceId")
        val _columnIndexOfToServerPlaceId: Int = getColumnIndexOrThrow(_stmt, "toServerPlaceId")
        val _columnIndexOfFromStopName: Int = getColumnIndexOrThrow(_stmt, "fromStopName")
        val _columnIndexOfToStopName: Int = getColumnIndexOrThrow(_stmt, "toStopName")
        val _columnIndexOfFromDate: Int = getColumnIndexOrThrow(_stmt, "fromDate")
        val _columnIndexOfToDate: Int = getColumnIndexOrThrow(_stmt, "toDate")
        val _columnIndexOfFromTime: Int = getColumnIndexOrThrow(_stmt, "fromTime")
        val _columnIndexOfToTime: Int = getColumnIndexOrThrow(_stmt, "toTime")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<TransportLegEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransportLegEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerTransportLegId: Long?
          if (_stmt.isNull(_columnIndexOfServerTransportLegId)) {
            _tmpServerTransportLegId = null
          } else {
            _tmpServerTransportLegId = _stmt.getLong(_columnIndexOfServerTransportLegId)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpFromServerPlaceId: Long?
          if (_stmt.isNull(_columnIndexOfFromServerPlaceId)) {
            _tmpFromServerPlaceId = null
          } else {
            _tmpFromServerPlaceId = _stmt.getLong(_columnIndexOfFromServerPlaceId)
          }
          val _tmpToServerPlaceId: Long?
          if (_stmt.isNull(_columnIndexOfToServerPlaceId)) {
            _tmpToServerPlaceId = null
          } else {
            _tmpToServerPlaceId = _stmt.getLong(_columnIndexOfToServerPlaceId)
          }
          val _tmpFromStopName: String?
          if (_stmt.isNull(_columnIndexOfFromStopName)) {
            _tmpFromStopName = null
          } else {
            _tmpFromStopName = _stmt.getText(_columnIndexOfFromStopName)
          }
          val _tmpToStopName: String?
          if (_stmt.isNull(_columnIndexOfToStopName)) {
            _tmpToStopName = null
          } else {
            _tmpToStopName = _stmt.getText(_columnIndexOfToStopName)
          }
          val _tmpFromDate: String?
          if (_stmt.isNull(_columnIndexOfFromDate)) {
            _tmpFromDate = null
          } else {
            _tmpFromDate = _stmt.getText(_columnIndexOfFromDate)
          }
          val _tmpToDate: String?
          if (_stmt.isNull(_columnIndexOfToDate)) {
            _tmpToDate = null
          } else {
            _tmpToDate = _stmt.getText(_columnIndexOfToDate)
          }
          val _tmpFromTime: String?
          if (_stmt.isNull(_columnIndexOfFromTime)) {
            _tmpFromTime = null
          } else {
            _tmpFromTime = _stmt.getText(_columnIndexOfFromTime)
          }
          val _tmpToTime: String?
          if (_stmt.isNull(_columnIndexOfToTime)) {
            _tmpToTime = null
          } else {
            _tmpToTime = _stmt.getText(_columnIndexOfToTime)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item =
              TransportLegEntity(_tmpId,_tmpTripId,_tmpServerTransportLegId,_tmpSortOrder,_tmpMode,_tmpFromServerPlaceId,_tmpToServerPlaceId,_tmpFromStopName,_tmpToStopName,_tmpFromDate,_tmpToDate,_tmpFromTime,_tmpToTime,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByTripId(tripId: Long): Unit {
    val _sql: String = "DELETE FROM transport_legs WHERE tripId = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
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

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM transport_legs"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
