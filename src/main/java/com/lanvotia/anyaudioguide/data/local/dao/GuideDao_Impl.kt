/*
 * Persists and reads guide rows in the SQLite table `guides` through a RoomDatabase. Writes run
 * inside a transaction: a reusable insert adapter for whole entities, plus hand-bound UPDATE and
 * DELETE statements for single columns or groups of rows. Reads share one pattern. A statement is
 * prepared and its parameters bound. Column positions are looked up by name once, then every
 * result row is copied field by field into a GuideEntity, and the statement is closed in a finally
 * block. One trip query is also exposed as a Flow that re-runs whenever the guides table changes.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements GuideDao against one RoomDatabase. It keeps no state apart from that database and the
 * insert adapter built in init. Each call prepares its own statement and closes it before
 * returning, so calls do not depend on each other's order.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GuideDao_Impl(
  __db: RoomDatabase,
) : GuideDao {
  /**
   * The database that every method runs through. The suspending helpers and the flow builder all
   * take it to obtain a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call. It pairs the INSERT text with the binding
   * of one entity's 13 fields.
   */
  private val __insertAdapterOfGuideEntity: EntityInsertAdapter<GuideEntity>
  init {
    // Both fields are assigned here rather than at declaration. The adapter object is created
    // right after the database reference is stored.
    this.__db = __db
    this.__insertAdapterOfGuideEntity = object : EntityInsertAdapter<GuideEntity>() {
      // The 13 placeholders follow the order of the column list, and bind below must use the same
      // positions. `nullif(?, 0)` turns an id of 0 into NULL, so an entity built with id 0 is
      // inserted without an explicit id. OR REPLACE means a row that conflicts on a unique key is
      // removed and this one is written in its place, rather than the insert failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `guides` (`id`,`tripId`,`stopId`,`conversationTurnId`,`serverMessageId`,`guideType`,`requestSummary`,`responseText`,`audioChaptersJson`,`followUpPromptsJson`,`audioPath`,`durationMs`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Copies one entity into the prepared INSERT. Each position matches its column in
      // createQuery, for example position 3 is stopId and position 13 is createdAt. Reordering
      // either side alone would store values under the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: GuideEntity) {
        // Bound as a plain long even when it is 0. The SQL's nullif is what turns 0 into NULL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tripId)
        // Nullable fields take bindNull when absent, so the column holds SQL NULL rather than a
        // placeholder number. The same pattern repeats for conversationTurnId, serverMessageId,
        // audioPath and durationMs.
        val _tmpStopId: Long? = entity.stopId
        if (_tmpStopId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpStopId)
        }
        val _tmpConversationTurnId: Long? = entity.conversationTurnId
        if (_tmpConversationTurnId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpConversationTurnId)
        }
        val _tmpServerMessageId: Long? = entity.serverMessageId
        if (_tmpServerMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpServerMessageId)
        }
        // These five text fields are non-null in the entity and are bound directly with no null
        // branch.
        statement.bindText(6, entity.guideType)
        statement.bindText(7, entity.requestSummary)
        statement.bindText(8, entity.responseText)
        statement.bindText(9, entity.audioChaptersJson)
        statement.bindText(10, entity.followUpPromptsJson)
        val _tmpAudioPath: String? = entity.audioPath
        if (_tmpAudioPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAudioPath)
        }
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDurationMs)
        }
        // The creation timestamp is stored as a long. The trip queries sort on this column.
        statement.bindLong(13, entity.createdAt)
      }
    }
  }

  /**
   * Runs the adapter in a write transaction (read-only false, transaction true). It returns the
   * row id that the database reports for the inserted row, which for an id of 0 is the newly
   * assigned one.
   */
  public override suspend fun insert(guide: GuideEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGuideEntity.insertAndReturnId(_connection, guide)
    // The id is returned as the lambda's value, which performSuspending passes back to the caller.
    _result
  }

  /**
   * Returns a Flow of every guide for one trip, oldest first. It does not suspend. Work happens
   * when the flow is collected, and the list is rebuilt and emitted again after each change to the
   * guides table.
   */
  public override fun observeByTripId(tripId: Long): Flow<List<GuideEntity>> {
    val _sql: String = "SELECT * FROM guides WHERE tripId = ? ORDER BY createdAt ASC"
    // The table name array is what makes the query re-run. Writes to `guides` through this
    // database invalidate the flow, for example insert, the updates, and the deletes in this
    // class. A query that read another table would need that table listed too.
    return createFlow(__db, false, arrayOf("guides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally makes sure the statement is closed even if binding, a column lookup or row
      // reading throws.
      try {
        var _argIndex: Int = 1
        // SQLite parameters are 1-based. This query has a single parameter.
        _stmt.bindLong(_argIndex, tripId)
        // Each column's position is found by name once per run, before the loop, and reused for
        // every row. If a column is missing from the result, getColumnIndexOrThrow throws instead
        // of reading a wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfConversationTurnId: Int = getColumnIndexOrThrow(_stmt, "conversationTurnId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfGuideType: Int = getColumnIndexOrThrow(_stmt, "guideType")
        val _columnIndexOfRequestSummary: Int = getColumnIndexOrThrow(_stmt, "requestSummary")
        val _columnIndexOfResponseText: Int = getColumnIndexOrThrow(_stmt, "responseText")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _columnIndexOfFollowUpPromptsJson: Int = getColumnIndexOrThrow(_stmt, "followUpPromptsJson")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Starts empty. A trip with no guides yields an empty list, not null.
        val _result: MutableList<GuideEntity> = mutableListOf()
        // step() advances to the next row and returns false once no rows remain, so the loop runs
        // once per matching row.
        while (_stmt.step()) {
          val _item: GuideEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTripId: Long
          _tmpTripId = _stmt.getLong(_columnIndexOfTripId)
          // Nullable columns are checked with isNull first. Reading them with getLong would not
          // distinguish a stored NULL from a stored value.
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpConversationTurnId: Long?
          if (_stmt.isNull(_columnIndexOfConversationTurnId)) {
            _tmpConversationTurnId = null
          } else {
            _tmpConversationTurnId = _stmt.getLong(_columnIndexOfConversationTurnId)
          }
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpGuideType: String
          _tmpGuideType = _stmt.getText(_columnIndexOfGuideType)
          val _tmpRequestSummary: String
          _tmpRequestSummary = _stmt.getText(_columnIndexOfRequestSummary)
          val _tmpResponseText: String
          _tmpResponseText = _stmt.getText(_columnIndexOfResponseText)
          val _tmpAudioChaptersJson: String
          _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          val _tmpFollowUpPromptsJson: String
          _tmpFollowUpPromptsJson = _stmt.getText(_columnIndexOfFollowUpPromptsJson)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The constructor arguments are positional: id, tripId, stopId, conversationTurnId,
          // serverMessageId, guideType, requestSummary, responseText, audioChaptersJson,
          // followUpPromptsJson, audioPath, durationMs, createdAt. Any change to GuideEntity's
          // parameter order must be mirrored here and in every other reader in this class.
          _item = GuideEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpConversationTurnId,_tmpServerMessageId,_tmpGuideType,_tmpRequestSummary,_tmpResponseText,_tmpAudioChaptersJson,_tmpFollowUpPromptsJson,_tmpAudioPath,_tmpDurationMs,_tmpCreatedAt)
          _result.add(_item)
        }
        // The finished list is the value the flow emits for this run.
        _result
      } finally {
        // Closing releases the prepared statement. Without it, each re-run of the flow would leave
        // a statement open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a trip's guides. Unlike observeByTripId, the order is newest first. For
   * createdAt values 100, 300 and 200, it returns 300, 200, 100, while the flow emits 100, 200,
   * 300.
   */
  public override suspend fun getByTripId(tripId: Long): List<GuideEntity> {
    // DESC here and ASC in observeByTripId. Callers that take the first element get opposite rows
    // from the two methods.
    val _sql: String = "SELECT * FROM guides WHERE tripId = ? ORDER BY createdAt DESC"
    // The arguments mark the call as read-only and outside a transaction. This matches every other
    // plain SELECT in the class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfConversationTurnId: Int = getColumnIndexOrThrow(_stmt, "conversationTurnId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfGuideType: Int = getColumnIndexOrThrow(_stmt, "guideType")
        val _columnIndexOfRequestSummary: Int = getColumnIndexOrThrow(_stmt, "requestSummary")
        val _columnIndexOfResponseText: Int = getColumnIndexOrThrow(_stmt, "responseText")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _columnIndexOfFollowUpPromptsJson: Int = getColumnIndexOrThrow(_stmt, "followUpPromptsJson")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GuideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuideEntity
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
          val _tmpConversationTurnId: Long?
          if (_stmt.isNull(_columnIndexOfConversationTurnId)) {
            _tmpConversationTurnId = null
          } else {
            _tmpConversationTurnId = _stmt.getLong(_columnIndexOfConversationTurnId)
          }
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpGuideType: String
          _tmpGuideType = _stmt.getText(_columnIndexOfGuideType)
          val _tmpRequestSummary: String
          _tmpRequestSummary = _stmt.getText(_columnIndexOfRequestSummary)
          val _tmpResponseText: String
          _tmpResponseText = _stmt.getText(_columnIndexOfResponseText)
          val _tmpAudioChaptersJson: String
          _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          val _tmpFollowUpPromptsJson: String
          _tmpFollowUpPromptsJson = _stmt.getText(_columnIndexOfFollowUpPromptsJson)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GuideEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpConversationTurnId,_tmpServerMessageId,_tmpGuideType,_tmpRequestSummary,_tmpResponseText,_tmpAudioChaptersJson,_tmpFollowUpPromptsJson,_tmpAudioPath,_tmpDurationMs,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single guide by its id. It returns null when no row has that id.
   */
  public override suspend fun getById(id: Long): GuideEntity? {
    val _sql: String = "SELECT * FROM guides WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfConversationTurnId: Int = getColumnIndexOrThrow(_stmt, "conversationTurnId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfGuideType: Int = getColumnIndexOrThrow(_stmt, "guideType")
        val _columnIndexOfRequestSummary: Int = getColumnIndexOrThrow(_stmt, "requestSummary")
        val _columnIndexOfResponseText: Int = getColumnIndexOrThrow(_stmt, "responseText")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _columnIndexOfFollowUpPromptsJson: Int = getColumnIndexOrThrow(_stmt, "followUpPromptsJson")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Only the first row is read, with a single step() instead of a loop. Ids are matched with
        // equality, so at most one row is expected.
        val _result: GuideEntity?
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
          val _tmpConversationTurnId: Long?
          if (_stmt.isNull(_columnIndexOfConversationTurnId)) {
            _tmpConversationTurnId = null
          } else {
            _tmpConversationTurnId = _stmt.getLong(_columnIndexOfConversationTurnId)
          }
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpGuideType: String
          _tmpGuideType = _stmt.getText(_columnIndexOfGuideType)
          val _tmpRequestSummary: String
          _tmpRequestSummary = _stmt.getText(_columnIndexOfRequestSummary)
          val _tmpResponseText: String
          _tmpResponseText = _stmt.getText(_columnIndexOfResponseText)
          val _tmpAudioChaptersJson: String
          _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          val _tmpFollowUpPromptsJson: String
          _tmpFollowUpPromptsJson = _stmt.getText(_columnIndexOfFollowUpPromptsJson)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GuideEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpConversationTurnId,_tmpServerMessageId,_tmpGuideType,_tmpRequestSummary,_tmpResponseText,_tmpAudioChaptersJson,_tmpFollowUpPromptsJson,_tmpAudioPath,_tmpDurationMs,_tmpCreatedAt)
        } else {
          // A step() that returns false means no match. The caller gets null rather than an
          // exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every guide in the table. The SQL has no ORDER BY, so callers must not rely on the order
   * of the list. No parameters are bound.
   */
  public override suspend fun getAll(): List<GuideEntity> {
    val _sql: String = "SELECT * FROM guides"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfConversationTurnId: Int = getColumnIndexOrThrow(_stmt, "conversationTurnId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfGuideType: Int = getColumnIndexOrThrow(_stmt, "guideType")
        val _columnIndexOfRequestSummary: Int = getColumnIndexOrThrow(_stmt, "requestSummary")
        val _columnIndexOfResponseText: Int = getColumnIndexOrThrow(_stmt, "responseText")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _columnIndexOfFollowUpPromptsJson: Int = getColumnIndexOrThrow(_stmt, "followUpPromptsJson")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GuideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuideEntity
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
          val _tmpConversationTurnId: Long?
          if (_stmt.isNull(_columnIndexOfConversationTurnId)) {
            _tmpConversationTurnId = null
          } else {
            _tmpConversationTurnId = _stmt.getLong(_columnIndexOfConversationTurnId)
          }
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpGuideType: String
          _tmpGuideType = _stmt.getText(_columnIndexOfGuideType)
          val _tmpRequestSummary: String
          _tmpRequestSummary = _stmt.getText(_columnIndexOfRequestSummary)
          val _tmpResponseText: String
          _tmpResponseText = _stmt.getText(_columnIndexOfResponseText)
          val _tmpAudioChaptersJson: String
          _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          val _tmpFollowUpPromptsJson: String
          _tmpFollowUpPromptsJson = _stmt.getText(_columnIndexOfFollowUpPromptsJson)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GuideEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpConversationTurnId,_tmpServerMessageId,_tmpGuideType,_tmpRequestSummary,_tmpResponseText,_tmpAudioChaptersJson,_tmpFollowUpPromptsJson,_tmpAudioPath,_tmpDurationMs,_tmpCreatedAt)
          _result.add(_item)
        }
        // An empty table yields an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a guide by its stored audio file path and returns null if none matches. LIMIT 1 means
   * only one row comes back even if several guides share the same path.
   */
  public override suspend fun getByAudioPath(audioPath: String): GuideEntity? {
    val _sql: String = "SELECT * FROM guides WHERE audioPath = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The path is bound as text and compared with `=`. Rows whose audioPath is NULL never
        // match any argument.
        _stmt.bindText(_argIndex, audioPath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfConversationTurnId: Int = getColumnIndexOrThrow(_stmt, "conversationTurnId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfGuideType: Int = getColumnIndexOrThrow(_stmt, "guideType")
        val _columnIndexOfRequestSummary: Int = getColumnIndexOrThrow(_stmt, "requestSummary")
        val _columnIndexOfResponseText: Int = getColumnIndexOrThrow(_stmt, "responseText")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _columnIndexOfFollowUpPromptsJson: Int = getColumnIndexOrThrow(_stmt, "followUpPromptsJson")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GuideEntity?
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
          val _tmpConversationTurnId: Long?
          if (_stmt.isNull(_columnIndexOfConversationTurnId)) {
            _tmpConversationTurnId = null
          } else {
            _tmpConversationTurnId = _stmt.getLong(_columnIndexOfConversationTurnId)
          }
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpGuideType: String
          _tmpGuideType = _stmt.getText(_columnIndexOfGuideType)
          val _tmpRequestSummary: String
          _tmpRequestSummary = _stmt.getText(_columnIndexOfRequestSummary)
          val _tmpResponseText: String
          _tmpResponseText = _stmt.getText(_columnIndexOfResponseText)
          val _tmpAudioChaptersJson: String
          _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          val _tmpFollowUpPromptsJson: String
          _tmpFollowUpPromptsJson = _stmt.getText(_columnIndexOfFollowUpPromptsJson)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GuideEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpConversationTurnId,_tmpServerMessageId,_tmpGuideType,_tmpRequestSummary,_tmpResponseText,_tmpAudioChaptersJson,_tmpFollowUpPromptsJson,_tmpAudioPath,_tmpDurationMs,_tmpCreatedAt)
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
   * Finds the guide in a trip that carries a given server message id. With LIMIT 1 and no ORDER
   * BY, the query does not define which row is returned when duplicates exist.
   * deleteOtherByServerMessageId is the method that removes such duplicates.
   */
  public override suspend fun getByServerMessageId(tripId: Long, serverMessageId: Long): GuideEntity? {
    // trimMargin strips the leading `|` margins and the blank first and last lines. The leading
    // spaces that remain inside the SQL are ignored by SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM guides
        |        WHERE tripId = ? AND serverMessageId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameter 1 is tripId and parameter 2 is serverMessageId, matching the order of the `?`
        // marks in the WHERE clause.
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTripId: Int = getColumnIndexOrThrow(_stmt, "tripId")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stopId")
        val _columnIndexOfConversationTurnId: Int = getColumnIndexOrThrow(_stmt, "conversationTurnId")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfGuideType: Int = getColumnIndexOrThrow(_stmt, "guideType")
        val _columnIndexOfRequestSummary: Int = getColumnIndexOrThrow(_stmt, "requestSummary")
        val _columnIndexOfResponseText: Int = getColumnIndexOrThrow(_stmt, "responseText")
        val _columnIndexOfAudioChaptersJson: Int = getColumnIndexOrThrow(_stmt, "audioChaptersJson")
        val _columnIndexOfFollowUpPromptsJson: Int = getColumnIndexOrThrow(_stmt, "followUpPromptsJson")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // The single-row read is the same as in getById. A trip with no guide for that message id
        // gives null.
        val _result: GuideEntity?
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
          val _tmpConversationTurnId: Long?
          if (_stmt.isNull(_columnIndexOfConversationTurnId)) {
            _tmpConversationTurnId = null
          } else {
            _tmpConversationTurnId = _stmt.getLong(_columnIndexOfConversationTurnId)
          }
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpGuideType: String
          _tmpGuideType = _stmt.getText(_columnIndexOfGuideType)
          val _tmpRequestSummary: String
          _tmpRequestSummary = _stmt.getText(_columnIndexOfRequestSummary)
          val _tmpResponseText: String
          _tmpResponseText = _stmt.getText(_columnIndexOfResponseText)
          val _tmpAudioChaptersJson: String
          _tmpAudioChaptersJson = _stmt.getText(_columnIndexOfAudioChaptersJson)
          val _tmpFollowUpPromptsJson: String
          _tmpFollowUpPromptsJson = _stmt.getText(_columnIndexOfFollowUpPromptsJson)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GuideEntity(_tmpId,_tmpTripId,_tmpStopId,_tmpConversationTurnId,_tmpServerMessageId,_tmpGuideType,_tmpRequestSummary,_tmpResponseText,_tmpAudioChaptersJson,_tmpFollowUpPromptsJson,_tmpAudioPath,_tmpDurationMs,_tmpCreatedAt)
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
   * Sets or clears one guide's audio path in a write transaction. If no row has guideId, nothing
   * changes and no error is raised.
   */
  public override suspend fun updateAudioPath(guideId: Long, audioPath: String?) {
    val _sql: String = "UPDATE guides SET audioPath = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null argument binds SQL NULL. The path is cleared, and the guide then no longer
        // matches getByAudioPath.
        if (audioPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audioPath)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, guideId)
        // A single step() executes the UPDATE. Its return value is not needed, because an UPDATE
        // produces no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the five text content fields of one guide in a single UPDATE. Ids, trip, audio path,
   * duration and createdAt are left as they are.
   */
  public override suspend fun updateGuideContent(
    guideId: Long,
    guideType: String,
    requestSummary: String,
    responseText: String,
    audioChaptersJson: String,
    followUpPromptsJson: String,
  ) {
    // The six `?` marks are, in order, the five new values and then the id in the WHERE clause.
    val _sql: String = """
        |
        |        UPDATE guides SET
        |            guideType = ?,
        |            requestSummary = ?,
        |            responseText = ?,
        |            audioChaptersJson = ?,
        |            followUpPromptsJson = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The binding positions must follow the SET list order. Swapping, say, positions 2 and 3
        // would store the response text as the request summary.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guideType)
        _argIndex = 2
        _stmt.bindText(_argIndex, requestSummary)
        _argIndex = 3
        _stmt.bindText(_argIndex, responseText)
        _argIndex = 4
        _stmt.bindText(_argIndex, audioChaptersJson)
        _argIndex = 5
        _stmt.bindText(_argIndex, followUpPromptsJson)
        _argIndex = 6
        _stmt.bindLong(_argIndex, guideId)
        // The UPDATE runs inside the write transaction opened by performSuspending, so the five
        // columns change together.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every guide in the trip that has this server message id, except the row with id
   * keepId. Example: rows 5, 7 and 9 in trip 1 all carry message 42, and keepId is 7, so rows 5
   * and 9 are deleted and row 7 stays. If keepId is not among them, all matching rows are removed.
   */
  public override suspend fun deleteOtherByServerMessageId(
    tripId: Long,
    serverMessageId: Long,
    keepId: Long,
  ) {
    // `id != ?` is what spares the kept row. Rows whose serverMessageId is NULL never match and
    // are never deleted here.
    val _sql: String = """
        |
        |        DELETE FROM guides
        |        WHERE tripId = ? AND serverMessageId = ? AND id != ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverMessageId)
        _argIndex = 3
        // Parameter 3 is the id to keep, after the trip and message id that select the candidate
        // rows.
        _stmt.bindLong(_argIndex, keepId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the server message id of one guide. An unknown guideId changes nothing.
   */
  public override suspend fun updateServerMessageId(guideId: Long, serverMessageId: Long?) {
    val _sql: String = "UPDATE guides SET serverMessageId = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding NULL detaches the guide from any message. Since `= ?` never matches NULL, the
        // guide then drops out of getByServerMessageId and deleteOtherByServerMessageId.
        if (serverMessageId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, serverMessageId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, guideId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every guide of one trip in a write transaction. A trip with no guides is simply a
   * no-op. Collectors of observeByTripId then receive an empty list.
   */
  public override suspend fun deleteByTripId(tripId: Long) {
    val _sql: String = "DELETE FROM guides WHERE tripId = ?"
    performSuspending(__db, false, true) { _connection ->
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
   * Empties the guides table. No parameters are bound, and the single step() runs the DELETE.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM guides"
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
   * Lists the type converter classes this implementation needs. It is empty because every column
   * is read and written directly as a long or text.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
