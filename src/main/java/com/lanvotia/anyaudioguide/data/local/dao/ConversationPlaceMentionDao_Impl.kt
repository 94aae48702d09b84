package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ConversationPlaceMentionDao_Impl(
  __db: RoomDatabase,
) : ConversationPlaceMentionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConversationPlaceMentionEntity:
      EntityInsertAdapter<ConversationPlaceMentionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfConversationPlaceMentionEntity =
        object : EntityInsertAdapter<ConversationPlaceMentionEntity>() {
      // An id of 0 becomes NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conversation_place_mentions` (`id`,`tripId`,`serverMessageId`,`ord`,`name`,`mapsPlaceId`,`lat`,`lng`,`showPhoto`,`photoName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: ConversationPlaceMentionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        statement.bindLong(3, entity.serverMessageId)
        statement.bindLong(4, entity.ord.toLong())
        statement.bindText(5, entity.name)
        val _tmpMapsPlaceId: String? = entity.mapsPlaceId
        if (_tmpMapsPlaceId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMapsPlaceId)
        }
        val _tmpLat: Double? = entity.lat
        if (_tmpLat == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLat)
        }
        val _tmpLng: Double? = entity.lng
        if (_tmpLng == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLng)
        }
        val _tmp: Int = if (entity.showPhoto) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpPhotoName: String? = entity.photoName
        if (_tmpPhotoName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPhotoName)
        }
      }
    }
  }

  public override suspend fun insertAll(rows: List<ConversationPlaceMentionEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfConversationPlaceMentionEntity.insert(_connection, rows)
    }
  }

  public override fun observeByTripId(tripId: Long): Flow<List<ConversationPlaceMentionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_place_mentions
        |        WHERE tripId = ?
        |        ORDER BY serverMessageId ASC, ord ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("conversation_place_mentions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMapsPlaceId: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfShowPhoto: Int = getColumnIndexOrThrow(_stmt, "showPhoto")
        val _columnIndexOfPhotoName: Int = getColumnIndexOrThrow(_stmt, "photoName")
        val _result: MutableList<ConversationPlaceMentionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationPlaceMentionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerMessageId: Long
          _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMapsPlaceId: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceId)) {
            _tmpMapsPlaceId = null
          } else {
            _tmpMapsPlaceId = _stmt.getText(_columnIndexOfMapsPlaceId)
          }
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLng: Double?
          if (_stmt.isNull(_columnIndexOfLng)) {
            _tmpLng = null
          } else {
            _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          }
          val _tmpShowPhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowPhoto).toInt()
          _tmpShowPhoto = _tmp != 0
          val _tmpPhotoName: String?
          if (_stmt.isNull(_columnIndexOfPhotoName)) {
            _tmpPhotoName = null
          } else {
            _tmpPhotoName = _stmt.getText(_columnIndexOfPhotoName)
          }
          _item =
              ConversationPlaceMentionEntity(_tmpId,_tmpTripId,_tmpServerMessageId,_tmpOrd,_tmpName,_tmpMapsPlaceId,_tmpLat,_tmpLng,_tmpShowPhoto,_tmpPhotoName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listByTripId(tripId: Long): List<ConversationPlaceMentionEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_place_mentions
        |        WHERE tripId = ?
        |        ORDER BY serverMessageId ASC, ord ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMapsPlaceId: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfShowPhoto: Int = getColumnIndexOrThrow(_stmt, "showPhoto")
        val _columnIndexOfPhotoName: Int = getColumnIndexOrThrow(_stmt, "photoName")
        val _result: MutableList<ConversationPlaceMentionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationPlaceMentionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerMessageId: Long
          _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMapsPlaceId: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceId)) {
            _tmpMapsPlaceId = null
          } else {
            _tmpMapsPlaceId = _stmt.getText(_columnIndexOfMapsPlaceId)
          }
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLng: Double?
          if (_stmt.isNull(_columnIndexOfLng)) {
            _tmpLng = null
          } else {
            _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          }
          val _tmpShowPhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowPhoto).toInt()
          _tmpShowPhoto = _tmp != 0
          val _tmpPhotoName: String?
          if (_stmt.isNull(_columnIndexOfPhotoName)) {
            _tmpPhotoName = null
          } else {
            _tmpPhotoName = _stmt.getText(_columnIndexOfPhotoName)
          }
          _item =
              ConversationPlaceMentionEntity(_tmpId,_tmpTripId,_tmpServerMessageId,_tmpOrd,_tmpName,_tmpMapsPlaceId,_tmpLat,_tmpLng,_tmpShowPhoto,_tmpPhotoName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listForMessage(tripId: Long, serverMessageId: Long):
      List<ConversationPlaceMentionEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_place_mentions
        |        WHERE tripId = ? AND serverMessageId = ?
        |        ORDER BY ord ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMapsPlaceId: Int = getColumnIndexOrThrow(_stmt, "mapsPlaceId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfShowPhoto: Int = getColumnIndexOrThrow(_stmt, "showPhoto")
        val _columnIndexOfPhotoName: Int = getColumnIndexOrThrow(_stmt, "photoName")
        val _result: MutableList<ConversationPlaceMentionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationPlaceMentionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpServerMessageId: Long
          _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          val _tmpOrd: Int
          _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMapsPlaceId: String?
          if (_stmt.isNull(_columnIndexOfMapsPlaceId)) {
            _tmpMapsPlaceId = null
          } else {
            _tmpMapsPlaceId = _stmt.getText(_columnIndexOfMapsPlaceId)
          }
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLng: Double?
          if (_stmt.isNull(_columnIndexOfLng)) {
            _tmpLng = null
          } else {
            _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          }
          val _tmpShowPhoto: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShowPhoto).toInt()
          _tmpShowPhoto = _tmp != 0
          val _tmpPhotoName: String?
          if (_stmt.isNull(_columnIndexOfPhotoName)) {
            _tmpPhotoName = null
          } else {
            _tmpPhotoName = _stmt.getText(_columnIndexOfPhotoName)
          }
          _item =
              ConversationPlaceMentionEntity(_tmpId,_tmpTripId,_tmpServerMessageId,_tmpOrd,_tmpName,_tmpMapsPlaceId,_tmpLat,_tmpLng,_tmpShowPhoto,_tmpPhotoName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForMessage(tripId: Long, serverMessageId: Long) {
    val _sql: String =
        "DELETE FROM conversation_place_mentions WHERE tripId = ? AND serverMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForMessages(tripId: Long, serverMessageIds: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM conversation_place_mentions WHERE tripId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND serverMessageId IN (")
    val _inputSize: Int = serverMessageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        for (_item: Long in serverMessageIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM conversation_place_mentions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByTripId(tripId: Long) {
    val _sql: String = "DELETE FROM conversation_place_mentions WHERE tripId = ?"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
