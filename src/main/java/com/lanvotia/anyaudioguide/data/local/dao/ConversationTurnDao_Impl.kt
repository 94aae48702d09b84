/*
 * Stores, reads and observes the chat turns of a trip in the SQLite table conversation_turns,
 * using Room's statement-level connection API. Every method runs its SQL on a connection taken
 * from the shared RoomDatabase. Reads go through performSuspending in read-only mode without a
 * transaction. Writes run in a write transaction. observeByTripId wraps its query in a Flow that
 * re-runs whenever the table changes. Rows become ConversationTurnEntity by reading each of the 17
 * columns and passing them to the constructor by position, so the insert binding, the four row
 * readers and the entity's parameter order must change together.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ConversationTurnDao over one RoomDatabase. It keeps no mutable state of its own
 * beyond the database handle and an insert adapter built once in init.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION"])
public class ConversationTurnDao_Impl(
  __db: RoomDatabase,
) : ConversationTurnDao {
  /**
   * Database handle used by every method; each call borrows a connection from it for the duration
   * of its block rather than holding one open.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert, so the INSERT text and its binding logic live in a
   * single place.
   */
  private val __insertAdapterOfConversationTurnEntity:
      EntityInsertAdapter<ConversationTurnEntity>
  /**
   * The constructor parameter has the same name as the property, so the explicit this is what
   * makes these lines assign the fields rather than the parameter to itself.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfConversationTurnEntity = object :
        EntityInsertAdapter<ConversationTurnEntity>() {
      // With INSERT OR REPLACE, a row that collides with an existing one on the primary key or a
      // unique constraint makes SQLite delete the old row and insert this one. nullif(?, 0) turns
      // an id of 0 into NULL, so an entity whose id is still 0 gets a key picked by SQLite when id
      // is an integer primary key, while a nonzero id overwrites the row with that id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conversation_turns` (`id`,`tripId`,`stopId`,`role`,`text`,`isAbbreviated`,`audioPath`,`imagePath`,`createdAt`,`serverMessageId`,`serverMediaId`,`serverUserId`,`senderDisplayName`,`placeMentionsJson`,`hasServerAudioClips`,`serverAudioDurationMs`,`audioChaptersJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the entity to the 17 placeholders in exactly the column order written in
      // createQuery; moving a column in the SQL without moving its bind here would put values into
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ConversationTurnEntity) {
        // This index feeds nullif(?, 0), so binding 0 here is what asks for a fresh key instead of
        // replacing a row.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        // Nullable fields are copied to a local first so the smart cast to non-null holds for the
        // bind call; a null value becomes SQL NULL.
        val _tmpStopId: Long? = entity.stopId
        if (_tmpStopId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpStopId)
        }
        statement.bindText(4, entity.role)
        statement.bindText(5, entity.text)
        // Booleans are stored as 1 or 0 in an integer column; the readers below map any nonzero
        // value back to true.
        val _tmp: Int = if (entity.isAbbreviated) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpAudioPath: String? = entity.audioPath
        if (_tmpAudioPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAudioPath)
        }
        val _tmpImagePath: String? = entity.imagePath
        if (_tmpImagePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpImagePath)
        }
        // createdAt is required; it is the first sort key in observeByTripId and getRecentByTripId
        // and the value that lastMessageAtByTrip aggregates.
        statement.bindLong(9, entity.createdAt)
        // A NULL serverMessageId marks a turn with no server id. countWithoutServerId, both sort
        // orders, minServerMessageId and deleteTransientWsDiagnosticTurns all test for that NULL,
        // so it must stay NULL here rather than become 0.
        val _tmpServerMessageId: Long? = entity.serverMessageId
        if (_tmpServerMessageId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpServerMessageId)
        }
        val _tmpServerMediaId: Long? = entity.serverMediaId
        if (_tmpServerMediaId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpServerMediaId)
        }
        val _tmpServerUserId: Long? = entity.serverUserId
        if (_tmpServerUserId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpServerUserId)
        }
        val _tmpSenderDisplayName: String? = entity.senderDisplayName
        if (_tmpSenderDisplayName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSenderDisplayName)
        }
        // placeMentionsJson is non-null in the entity, so unlike audioChaptersJson at index 17 it
        // has no NULL branch and is always written as text.
        statement.bindText(14, entity.placeMentionsJson)
        val _tmp_1: Int = if (entity.hasServerAudioClips) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        // The duration is bound unchanged; there is no range check, so zero or negative values are
        // stored as given.
        statement.bindLong(16, entity.serverAudioDurationMs)
        val _tmpAudioChaptersJson: String? = entity.audioChaptersJson
        if (_tmpAudioChaptersJson == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpAudioChaptersJson)
        }
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction (isReadOnly false,
   * inTransaction true). It returns the rowid SQLite reports for the row just written, which is
   * how a caller learns the key chosen when it passed id 0.
   */
  public override suspend fun insert(turn: ConversationTurnEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfConversationTurnEntity.insertAndReturnId(_connection, turn)
    _result
  }

  /**
   * Reads one turn by primary key on a read-only connection without a transaction. It returns null
   * when no row has that id.
   */
  public override suspend fun getById(turnId: Long): ConversationTurnEntity? {
    val _sql: String = "SELECT * FROM conversation_turns WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite placeholder indexes start at 1, so the single argument goes to index 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, turnId)
        // Column positions are looked up by name because SELECT * returns columns in table order.
        // getColumnIndexOrThrow fails at once if a column the entity needs is missing from the
        // table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsAbbreviated: Int = getColumnIndexOrThrow(_stmt, "isAbbreviated")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfServerMediaId: Int = getColumnIndexOrThrow(_stmt, "serverMediaId")
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfSenderDisplayName: Int = getColumnIndexOrThrow(_stmt, "senderDisplayName")
        val _columnIndexOfPlaceMentionsJson: Int = getColumnIndexOrThrow(_stmt,
            "placeMentionsJson")
        val _columnIndexOfHasServerAudioClips: Int = getColumnIndexOrThrow(_stmt,
            "hasServerAudioClips")
        val _columnIndexOfServerAudioDurationMs: Int = getColumnIndexOrThrow(_stmt,
            "serverAudioDurationMs")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _result: ConversationTurnEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsAbbreviated: Boolean
          val _tmp: Int
          // Read as a long, narrowed to Int and compared with 0, so 1 and any other nonzero value
          // mean true.
          _tmp = _stmt.getLong(_columnIndexOfIsAbbreviated).toInt()
          _tmpIsAbbreviated = _tmp != 0
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpServerMediaId: Long?
          if (_stmt.isNull(_columnIndexOfServerMediaId)) {
            _tmpServerMediaId = null
          } else {
            _tmpServerMediaId = _stmt.getLong(_columnIndexOfServerMediaId)
          }
          val _tmpServerUserId: Long?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getLong(_columnIndexOfServerUserId)
          }
          val _tmpSenderDisplayName: String?
          if (_stmt.isNull(_columnIndexOfSenderDisplayName)) {
            _tmpSenderDisplayName = null
          } else {
            _tmpSenderDisplayName = _stmt.getText(_columnIndexOfSenderDisplayName)
          }
          val _tmpPlaceMentionsJson: String
          _tmpPlaceMentionsJson = _stmt.getText(_columnIndexOfPlaceMentionsJson)
          val _tmpHasServerAudioClips: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasServerAudioClips).toInt()
          _tmpHasServerAudioClips = _tmp_1 != 0
          val _tmpServerAudioDurationMs: Long
          _tmpServerAudioDurationMs = _stmt.getLong(_columnIndexOfServerAudioDurationMs)
          val _tmpAudioChaptersJson: String?
          if (_stmt.isNull(_columnIndexOfAudioChaptersJson)) {
            _tmpAudioChaptersJson = null
          } else {
            _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          }
          // The arguments are positional and must follow ConversationTurnEntity's constructor
          // order. Swapping two columns of the same type, such as serverMediaId and serverUserId,
          // would still compile and would silently mix them up.
          _result =
              ConversationTurnEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpRole,_tmpText,_tmpIsAbbreviated,_tmpAudioPath,_tmpImagePath,_tmpCreatedAt,_tmpServerMessageId,_tmpServerMediaId,_tmpServerUserId,_tmpSenderDisplayName,_tmpPlaceMentionsJson,_tmpHasServerAudioClips,_tmpServerAudioDurationMs,_tmpAudioChaptersJson)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts the trip's turns whose serverMessageId is NULL; an unknown trip gives 0.
   */
  public override suspend fun countWithoutServerId(tripId: Long): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM conversation_turns WHERE tripId = ? AND serverMessageId IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        val _result: Int
        // COUNT(*) without GROUP BY always returns exactly one row, even when nothing matches, so
        // the else branch is only a fallback. The 64-bit count is narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query when collected and runs it again whenever Room records a
   * change to conversation_turns. Each run emits the full ordered list for tripId, which is fixed
   * for the life of the returned Flow.
   */
  public override fun observeByTripId(tripId: Long): Flow<List<ConversationTurnEntity>> {
    // Rows are sorted by createdAt, then by serverMessageId with NULL replaced by the largest
    // signed 64-bit value, then by id. Among turns with equal createdAt, those with a server id
    // therefore come first in server order, and those without come last. Example: with createdAt
    // 100 for all, rows (id 3, server 7), (id 1, no server id) and (id 9, server 5) come out as id
    // 9, id 3, id 1.
    val _sql: String = """
        |
        |        SELECT * FROM conversation_turns
        |        WHERE tripId = ?
        |        ORDER BY createdAt ASC,
        |            CASE WHEN serverMessageId IS NOT NULL THEN serverMessageId ELSE 9223372036854775807 END ASC,
        |            id ASC
        |        
        """.trimMargin()
    // The false argument means the query is not wrapped in a transaction. The array names the only
    // table whose changes trigger a new emission.
    return createFlow(__db, false, arrayOf("conversation_turns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // A fresh statement is prepared on every emission and closed at its end; none is kept
      // between re-runs.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsAbbreviated: Int = getColumnIndexOrThrow(_stmt, "isAbbreviated")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfServerMediaId: Int = getColumnIndexOrThrow(_stmt, "serverMediaId")
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfSenderDisplayName: Int = getColumnIndexOrThrow(_stmt, "senderDisplayName")
        val _columnIndexOfPlaceMentionsJson: Int = getColumnIndexOrThrow(_stmt,
            "placeMentionsJson")
        val _columnIndexOfHasServerAudioClips: Int = getColumnIndexOrThrow(_stmt,
            "hasServerAudioClips")
        val _columnIndexOfServerAudioDurationMs: Int = getColumnIndexOrThrow(_stmt,
            "serverAudioDurationMs")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        // A trip with no turns, or an unknown trip, yields an empty list rather than null.
        val _result: MutableList<ConversationTurnEntity> = mutableListOf()
        // Each step() moves to the next row in ORDER BY sequence, so the list keeps the sorted
        // order.
        while (_stmt.step()) {
          val _item: ConversationTurnEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsAbbreviated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAbbreviated).toInt()
          _tmpIsAbbreviated = _tmp != 0
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpServerMediaId: Long?
          if (_stmt.isNull(_columnIndexOfServerMediaId)) {
            _tmpServerMediaId = null
          } else {
            _tmpServerMediaId = _stmt.getLong(_columnIndexOfServerMediaId)
          }
          val _tmpServerUserId: Long?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getLong(_columnIndexOfServerUserId)
          }
          val _tmpSenderDisplayName: String?
          if (_stmt.isNull(_columnIndexOfSenderDisplayName)) {
            _tmpSenderDisplayName = null
          } else {
            _tmpSenderDisplayName = _stmt.getText(_columnIndexOfSenderDisplayName)
          }
          val _tmpPlaceMentionsJson: String
          _tmpPlaceMentionsJson = _stmt.getText(_columnIndexOfPlaceMentionsJson)
          val _tmpHasServerAudioClips: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasServerAudioClips).toInt()
          _tmpHasServerAudioClips = _tmp_1 != 0
          val _tmpServerAudioDurationMs: Long
          _tmpServerAudioDurationMs = _stmt.getLong(_columnIndexOfServerAudioDurationMs)
          val _tmpAudioChaptersJson: String?
          if (_stmt.isNull(_columnIndexOfAudioChaptersJson)) {
            _tmpAudioChaptersJson = null
          } else {
            _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          }
          _item =
              ConversationTurnEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpRole,_tmpText,_tmpIsAbbreviated,_tmpAudioPath,_tmpImagePath,_tmpCreatedAt,_tmpServerMessageId,_tmpServerMediaId,_tmpServerUserId,_tmpSenderDisplayName,_tmpPlaceMentionsJson,_tmpHasServerAudioClips,_tmpServerAudioDurationMs,_tmpAudioChaptersJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest turns first, using the same three keys as observeByTripId but each
   * descending, so turns without a server id now come before server-numbered ones with the same
   * createdAt. With limit 2 and the three rows from the example above, the result is id 1 then id
   * 3. The list is newest first; reverse it for oldest-first display.
   */
  public override suspend fun getRecentByTripId(tripId: Long, limit: Int):
      List<ConversationTurnEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_turns
        |        WHERE tripId = ?
        |        ORDER BY createdAt DESC,
        |            CASE WHEN serverMessageId IS NOT NULL THEN serverMessageId ELSE 9223372036854775807 END DESC,
        |            id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        // limit is bound to the second placeholder. In SQLite a negative LIMIT means no upper
        // bound, and 0 returns no rows.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsAbbreviated: Int = getColumnIndexOrThrow(_stmt, "isAbbreviated")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfServerMediaId: Int = getColumnIndexOrThrow(_stmt, "serverMediaId")
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfSenderDisplayName: Int = getColumnIndexOrThrow(_stmt, "senderDisplayName")
        val _columnIndexOfPlaceMentionsJson: Int = getColumnIndexOrThrow(_stmt,
            "placeMentionsJson")
        val _columnIndexOfHasServerAudioClips: Int = getColumnIndexOrThrow(_stmt,
            "hasServerAudioClips")
        val _columnIndexOfServerAudioDurationMs: Int = getColumnIndexOrThrow(_stmt,
            "serverAudioDurationMs")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _result: MutableList<ConversationTurnEntity> = mutableListOf()
        // Rows arrive newest first and are appended in that order.
        while (_stmt.step()) {
          val _item: ConversationTurnEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsAbbreviated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAbbreviated).toInt()
          _tmpIsAbbreviated = _tmp != 0
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpServerMediaId: Long?
          if (_stmt.isNull(_columnIndexOfServerMediaId)) {
            _tmpServerMediaId = null
          } else {
            _tmpServerMediaId = _stmt.getLong(_columnIndexOfServerMediaId)
          }
          val _tmpServerUserId: Long?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getLong(_columnIndexOfServerUserId)
          }
          val _tmpSenderDisplayName: String?
          if (_stmt.isNull(_columnIndexOfSenderDisplayName)) {
            _tmpSenderDisplayName = null
          } else {
            _tmpSenderDisplayName = _stmt.getText(_columnIndexOfSenderDisplayName)
          }
          val _tmpPlaceMentionsJson: String
          _tmpPlaceMentionsJson = _stmt.getText(_columnIndexOfPlaceMentionsJson)
          val _tmpHasServerAudioClips: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasServerAudioClips).toInt()
          _tmpHasServerAudioClips = _tmp_1 != 0
          val _tmpServerAudioDurationMs: Long
          _tmpServerAudioDurationMs = _stmt.getLong(_columnIndexOfServerAudioDurationMs)
          val _tmpAudioChaptersJson: String?
          if (_stmt.isNull(_columnIndexOfAudioChaptersJson)) {
            _tmpAudioChaptersJson = null
          } else {
            _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          }
          _item =
              ConversationTurnEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpRole,_tmpText,_tmpIsAbbreviated,_tmpAudioPath,_tmpImagePath,_tmpCreatedAt,_tmpServerMessageId,_tmpServerMediaId,_tmpServerUserId,_tmpSenderDisplayName,_tmpPlaceMentionsJson,_tmpHasServerAudioClips,_tmpServerAudioDurationMs,_tmpAudioChaptersJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the turn in this trip that carries the given server message id. If several rows share
   * it, LIMIT 1 returns one of them with no defined preference, since the query has no ORDER BY.
   */
  public override suspend fun findByServerMessageId(tripId: Long, serverMessageId: Long):
      ConversationTurnEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_turns
        |        WHERE tripId = ? AND serverMessageId = ?
        |        LIMIT 1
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
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfIsAbbreviated: Int = getColumnIndexOrThrow(_stmt, "isAbbreviated")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfServerMediaId: Int = getColumnIndexOrThrow(_stmt, "serverMediaId")
        val _columnIndexOfServerUserId: Int = getColumnIndexOrThrow(_stmt, "serverUserId")
        val _columnIndexOfSenderDisplayName: Int = getColumnIndexOrThrow(_stmt, "senderDisplayName")
        val _columnIndexOfPlaceMentionsJson: Int = getColumnIndexOrThrow(_stmt,
            "placeMentionsJson")
        val _columnIndexOfHasServerAudioClips: Int = getColumnIndexOrThrow(_stmt,
            "hasServerAudioClips")
        val _columnIndexOfServerAudioDurationMs: Int = getColumnIndexOrThrow(_stmt,
            "serverAudioDurationMs")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _result: ConversationTurnEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpIsAbbreviated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAbbreviated).toInt()
          _tmpIsAbbreviated = _tmp != 0
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpServerMediaId: Long?
          if (_stmt.isNull(_columnIndexOfServerMediaId)) {
            _tmpServerMediaId = null
          } else {
            _tmpServerMediaId = _stmt.getLong(_columnIndexOfServerMediaId)
          }
          val _tmpServerUserId: Long?
          if (_stmt.isNull(_columnIndexOfServerUserId)) {
            _tmpServerUserId = null
          } else {
            _tmpServerUserId = _stmt.getLong(_columnIndexOfServerUserId)
          }
          val _tmpSenderDisplayName: String?
          if (_stmt.isNull(_columnIndexOfSenderDisplayName)) {
            _tmpSenderDisplayName = null
          } else {
            _tmpSenderDisplayName = _stmt.getText(_columnIndexOfSenderDisplayName)
          }
          val _tmpPlaceMentionsJson: String
          _tmpPlaceMentionsJson = _stmt.getText(_columnIndexOfPlaceMentionsJson)
          val _tmpHasServerAudioClips: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasServerAudioClips).toInt()
          _tmpHasServerAudioClips = _tmp_1 != 0
          val _tmpServerAudioDurationMs: Long
          _tmpServerAudioDurationMs = _stmt.getLong(_columnIndexOfServerAudioDurationMs)
          val _tmpAudioChaptersJson: String?
          if (_stmt.isNull(_columnIndexOfAudioChaptersJson)) {
            _tmpAudioChaptersJson = null
          } else {
            _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          }
          _result =
              ConversationTurnEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpRole,_tmpText,_tmpIsAbbreviated,_tmpAudioPath,_tmpImagePath,_tmpCreatedAt,_tmpServerMessageId,_tmpServerMediaId,_tmpServerUserId,_tmpSenderDisplayName,_tmpPlaceMentionsJson,_tmpHasServerAudioClips,_tmpServerAudioDurationMs,_tmpAudioChaptersJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest serverMessageId stored for the trip. MAX skips NULLs and yields NULL when
   * the trip has no server ids, which COALESCE turns into 0. A result of 0 therefore means either
   * that the trip has no server ids or that its real maximum is 0.
   */
  public override suspend fun maxServerMessageId(tripId: Long): Long {
    val _sql: String = """
        |
        |        SELECT COALESCE(MAX(serverMessageId), 0) FROM conversation_turns
        |        WHERE tripId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        val _result: Long
        // An aggregate query without GROUP BY always returns one row, so the 0L branch is only a
        // fallback.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the smallest serverMessageId for the trip, or 0 when it has none. The IS NOT NULL
   * filter does not change the result, because MIN already skips NULLs. COALESCE supplies the 0
   * when no server id exists.
   */
  public override suspend fun minServerMessageId(tripId: Long): Long {
    val _sql: String =
        "SELECT COALESCE(MIN(serverMessageId), 0) FROM conversation_turns WHERE tripId = ? AND serverMessageId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every turn in the trip, with or without a server id; an unknown trip gives 0.
   */
  public override suspend fun countByTripId(tripId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM conversation_turns WHERE tripId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a small projection of the trip's server-numbered turns: id, server id, clip flag and
   * duration, without loading text or JSON. There is no ORDER BY, so the list comes back in
   * whatever order SQLite produces.
   */
  public override suspend fun serverAudioClipFlags(tripId: Long): List<TurnServerAudioClipFlag> {
    val _sql: String = """
        |
        |        SELECT id, serverMessageId, hasServerAudioClips, serverAudioDurationMs FROM conversation_turns
        |        WHERE tripId = ? AND serverMessageId IS NOT NULL
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        // These are fixed positions that match the order of the SELECT list rather than name
        // lookups, so reordering that list requires changing these four indexes too.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfServerMessageId: Int = 1
        val _columnIndexOfHasServerAudioClips: Int = 2
        val _columnIndexOfServerAudioDurationMs: Int = 3
        val _result: MutableList<TurnServerAudioClipFlag> = mutableListOf()
        while (_stmt.step()) {
          val _item: TurnServerAudioClipFlag
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpServerMessageId: Long
          // The value is read without an isNull check; it can fill a non-null Long only because
          // the WHERE clause excludes NULL server ids.
          _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          val _tmpHasServerAudioClips: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasServerAudioClips).toInt()
          _tmpHasServerAudioClips = _tmp != 0
          val _tmpServerAudioDurationMs: Long
          _tmpServerAudioDurationMs = _stmt.getLong(_columnIndexOfServerAudioDurationMs)
          _item =
              TurnServerAudioClipFlag(_tmpId,_tmpServerMessageId,_tmpHasServerAudioClips,_tmpServerAudioDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest createdAt per trip across the whole table, with one entry for each trip
   * that has at least one turn. Trips without turns do not appear, and an empty table gives an
   * empty list. Example: turns (trip 1, 50), (trip 1, 80) and (trip 2, 30) give (1, 80) and (2,
   * 30), in no guaranteed order.
   */
  public override suspend fun lastMessageAtByTrip(): List<TripLastMessageAt> {
    val _sql: String = """
        |
        |        SELECT tripId AS tripId, MAX(createdAt) AS lastCreatedAt
        |        FROM conversation_turns
        |        GROUP BY tripId
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 0 and 1 follow the SELECT list. Each group has at least one row, so the MAX
        // value is read as a plain long.
        val _columnIndexOfTripId: Int = 0
        val _columnIndexOfLastCreatedAt: Int = 1
        val _result: MutableList<TripLastMessageAt> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripLastMessageAt
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          val _tmpLastCreatedAt: Long
          _tmpLastCreatedAt = _stmt.getLong(_columnIndexOfLastCreatedAt)
          _item = TripLastMessageAt(_tmpTripId,_tmpLastCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one turn by primary key in a write transaction. A missing id deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteById(turnId: Long) {
    val _sql: String = "DELETE FROM conversation_turns WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, turnId)
        // A single step() runs the DELETE; it produces no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes duplicate copies of one server message in a trip, keeping only the row whose id is
   * keepId. Example: rows id 4, 6 and 9, all with server id 12 in trip 1, and keepId 6 leave only
   * id 6. If keepId is not among them, every copy is deleted.
   */
  public override suspend fun deleteOtherByServerMessageId(
    tripId: Long,
    serverMessageId: Long,
    keepId: Long,
  ) {
    val _sql: String = """
        |
        |        DELETE FROM conversation_turns
        |        WHERE tripId = ? AND serverMessageId = ? AND id != ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverMessageId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, keepId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the content columns of one turn in place. id, tripId, stopId and serverMessageId
   * are left as they are. Because createdAt is rewritten too, the turn can move within
   * observeByTripId's order. An unknown turnId updates nothing.
   */
  public override suspend fun updateTurnContent(
    turnId: Long,
    role: String,
    text: String,
    isAbbreviated: Boolean,
    audioPath: String?,
    imagePath: String?,
    serverMediaId: Long?,
    serverUserId: Long?,
    senderDisplayName: String?,
    placeMentionsJson: String,
    hasServerAudioClips: Boolean,
    serverAudioDurationMs: Long,
    audioChaptersJson: String?,
    createdAt: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE conversation_turns SET
        |            role = ?,
        |            text = ?,
        |            isAbbreviated = ?,
        |            audioPath = ?,
        |            imagePath = ?,
        |            serverMediaId = ?,
        |            serverUserId = ?,
        |            senderDisplayName = ?,
        |            placeMentionsJson = ?,
        |            hasServerAudioClips = ?,
        |            serverAudioDurationMs = ?,
        |            audioChaptersJson = ?,
        |            createdAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each _argIndex must match the position of its ? in the SET list, with the WHERE id taking
      // the last index, 14.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, role)
        _argIndex = 2
        _stmt.bindText(_argIndex, text)
        _argIndex = 3
        // Uses the same 1-or-0 encoding as the insert adapter, so the readers decode both writes
        // the same way.
        val _tmp: Int = if (isAbbreviated) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        if (audioPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audioPath)
        }
        _argIndex = 5
        if (imagePath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, imagePath)
        }
        _argIndex = 6
        if (serverMediaId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, serverMediaId)
        }
        _argIndex = 7
        if (serverUserId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, serverUserId)
        }
        _argIndex = 8
        if (senderDisplayName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, senderDisplayName)
        }
        _argIndex = 9
        _stmt.bindText(_argIndex, placeMentionsJson)
        _argIndex = 10
        val _tmp_1: Int = if (hasServerAudioClips) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 11
        _stmt.bindLong(_argIndex, serverAudioDurationMs)
        _argIndex = 12
        // A null audioChaptersJson clears the column to NULL. placeMentionsJson, by contrast, is
        // always written as text.
        if (audioChaptersJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audioChaptersJson)
        }
        _argIndex = 13
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 14
        _stmt.bindLong(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the abbreviation flag, text and audio path in one UPDATE, so the new text is never stored
   * without the matching path. audioPath is non-null here; clearing it goes through
   * updateTurnAudioPath.
   */
  public override suspend fun updateTurnAbbreviatedAudio(
    turnId: Long,
    isAbbreviated: Boolean,
    text: String,
    audioPath: String,
  ) {
    val _sql: String =
        "UPDATE conversation_turns SET isAbbreviated = ?, text = ?, audioPath = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The flag is turned into 1 or 0 before the try block; only the statement work needs the
      // finally cleanup.
      val _tmp: Int = if (isAbbreviated) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, text)
        _argIndex = 3
        _stmt.bindText(_argIndex, audioPath)
        _argIndex = 4
        _stmt.bindLong(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only the audio path of one turn; null stores SQL NULL. An id with no row updates
   * nothing.
   */
  public override suspend fun updateTurnAudioPath(turnId: Long, audioPath: String?) {
    val _sql: String = "UPDATE conversation_turns SET audioPath = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (audioPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audioPath)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only the clip flag, stored as 1 or 0. serverAudioDurationMs keeps its value;
   * updateServerAudioDurationMs sets that separately.
   */
  public override suspend fun updateHasServerAudioClips(turnId: Long, hasServerAudioClips: Boolean) {
    val _sql: String = "UPDATE conversation_turns SET hasServerAudioClips = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _tmp: Int = if (hasServerAudioClips) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the given duration unchanged for one turn, with no check against the clip flag or
   * against any range.
   */
  public override suspend fun updateServerAudioDurationMs(turnId: Long, serverAudioDurationMs: Long) {
    val _sql: String = "UPDATE conversation_turns SET serverAudioDurationMs = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, serverAudioDurationMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only the image path of one turn; passing null clears it.
   */
  public override suspend fun updateTurnImagePath(turnId: Long, imagePath: String?) {
    val _sql: String = "UPDATE conversation_turns SET imagePath = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (imagePath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, imagePath)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the trip's turns that have role 'system' and no serverMessageId. System turns that
   * carry a server id, and turns with any other role, stay. The literal must match the stored role
   * text exactly.
   */
  public override suspend fun deleteTransientWsDiagnosticTurns(tripId: Long) {
    val _sql: String =
        "DELETE FROM conversation_turns WHERE tripId = ? AND serverMessageId IS NULL AND role = 'system'"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every turn of one trip in a single statement. Other trips are untouched, and a running
   * observeByTripId flow for this trip then emits an empty list.
   */
  public override suspend fun deleteByTripId(tripId: Long) {
    val _sql: String = "DELETE FROM conversation_turns WHERE tripId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the whole conversation_turns table for all trips; every active observeByTripId flow
   * re-emits an empty list.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM conversation_turns"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports which type converters this DAO requires. The list is empty because every column is
   * read and written directly as a long or as text, with booleans encoded as 1 or 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
