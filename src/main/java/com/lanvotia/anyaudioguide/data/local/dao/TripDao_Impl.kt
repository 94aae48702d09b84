/*
 * Implements TripDao for the `trips` table. Inserts go through one reusable EntityInsertAdapter,
 * and the SELECT queries rebuild TripEntity objects column by column. The remaining methods are
 * single-purpose UPDATE and DELETE statements, most of them keyed by the local row id. Every
 * method suspends and hands a block to performSuspending: reads open a read-only connection
 * without a transaction, and writes open a writable one inside a transaction. Each block prepares
 * one statement, binds arguments by 1-based position, steps it and closes it in a finally block.
 * The only shared state is the database handle and the insert adapter, both set once in init and
 * never reassigned.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

import kotlin.reflect.KClass

/**
 * Silences warnings about unchecked casts, deprecated or removed APIs and redundant projections
 * for the whole class. It has no effect on what the methods do at run time, so it can stay when
 * methods are added or removed.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TripDao_Impl(
  __db: RoomDatabase,
) : TripDao {
  /**
   * Database handle passed to every performSuspending call. It is the only source of connections:
   * no method keeps a connection or statement between calls, so each call prepares its SQL afresh
   * on whatever connection the block receives.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter shared by every insert call. It owns the INSERT text and the mapping from
   * TripEntity fields to the forty placeholders. Because it is built once, changing the trips
   * columns means editing both createQuery and bind below, which must stay in step with each
   * other.
   */
  private val __insertAdapterOfTripEntity: EntityInsertAdapter<TripEntity>

  /**
   * Both vals are assigned here exactly once, before any method can run. insert depends on the
   * adapter, and every method depends on __db. The order inside init does not matter, because the
   * adapter only reads its own createQuery and bind when insertAndReturnId is called later.
   */
  init {
    this.__db = __db
    // createQuery supplies the SQL and bind fills its placeholders for one entity. The adapter's
    // insertAndReturnId prepares the statement on the given connection, calls bind, steps it and
    // reports the row id, so neither method here touches the connection directly.
    this.__insertAdapterOfTripEntity = object : EntityInsertAdapter<TripEntity>() {
      // OR ABORT makes any constraint violation fail the statement and throw, rather than replace
      // or skip the row. A primary key that already exists is one example. nullif(?, 0) turns an
      // id of 0 into NULL, which lets SQLite choose the row id. So an entity with id 0 gets a
      // fresh id, while an entity with id 5 is stored as 5, or aborts if row 5 already exists. The
      // order of the column list fixes the placeholder numbers used in bind.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `trips` (`id`,`title`,`shortDescription`,`startDate`,`endDate`,`interests`,`pace`,`rollingSummary`,`tourScope`,`notes`,`startTime`,`endTime`,`datesNotes`,`transportNotes`,`transportPlanKind`,`transportMode`,`maxHoursOnRoad`,`paceNote`,`createdAt`,`updatedAt`,`serverUpdatedAt`,`clientUuid`,`serverTripId`,`graphicId`,`graphicPublicId`,`graphicName`,`graphicDescription`,`graphicCheckedAt`,`graphicReviewedAt`,`graphicFailCount`,`graphicFailedAt`,`isUnansweredDraft`,`interviewIncomplete`,`createPhase`,`membershipRole`,`isShared`,`tourStartIntroPlayed`,`serverRevision`,`showStopAdvanceBar`,`lastOpenedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers here match the column list in createQuery one to one, from 1 for id to
      // 40 for lastOpenedAt. Adding, removing or reordering a column there means renumbering every
      // later bind. Otherwise values silently land in the wrong columns whenever the shifted
      // columns share a type.
      protected override fun bind(statement: SQLiteStatement, entity: TripEntity) {
        // id is bound as a plain Long even when it is 0. The nullif in the SQL, not this line,
        // decides whether SQLite assigns a new id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.shortDescription)
        // Nullable text is bound as SQL NULL rather than as text. The stored value therefore stays
        // a true NULL, which the readers below detect with isNull and turn back into Kotlin null.
        // startDate and endDate are the only nullable text columns before the server and graphic
        // fields.
        val _tmpStartDate: String? = entity.startDate
        if (_tmpStartDate == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpStartDate)
        }
        val _tmpEndDate: String? = entity.endDate
        if (_tmpEndDate == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpEndDate)
        }
        // The fields from interests through paceNote are non-null Strings and go straight to
        // bindText with no null branch. Positions 6 to 18 must stay contiguous in the same order
        // as the column list.
        statement.bindText(6, entity.interests)
        statement.bindText(7, entity.pace)
        statement.bindText(8, entity.rollingSummary)
        statement.bindText(9, entity.tourScope)
        statement.bindText(10, entity.notes)
        statement.bindText(11, entity.startTime)
        statement.bindText(12, entity.endTime)
        statement.bindText(13, entity.datesNotes)
        statement.bindText(14, entity.transportNotes)
        statement.bindText(15, entity.transportPlanKind)
        statement.bindText(16, entity.transportMode)
        statement.bindText(17, entity.maxHoursOnRoad)
        statement.bindText(18, entity.paceNote)
        // The three timestamps are bound as raw Long values. The queries below compare them
        // numerically: they order by updatedAt, and they test lastOpenedAt and serverUpdatedAt
        // against 0. That only works because they are stored as integers, not text.
        statement.bindLong(19, entity.createdAt)
        statement.bindLong(20, entity.updatedAt)
        statement.bindLong(21, entity.serverUpdatedAt)
        statement.bindText(22, entity.clientUuid)
        // serverTripId and graphicId are nullable Longs bound as NULL when absent. A NULL
        // serverTripId is what getAllLinkedToServer filters out with IS NOT NULL, so an unlinked
        // trip must keep a real NULL here, not 0.
        val _tmpServerTripId: Long? = entity.serverTripId
        if (_tmpServerTripId == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpServerTripId)
        }
        val _tmpGraphicId: Long? = entity.graphicId
        if (_tmpGraphicId == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpGraphicId)
        }
        val _tmpGraphicPublicId: String? = entity.graphicPublicId
        if (_tmpGraphicPublicId == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpGraphicPublicId)
        }
        val _tmpGraphicName: String? = entity.graphicName
        if (_tmpGraphicName == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpGraphicName)
        }
        val _tmpGraphicDescription: String? = entity.graphicDescription
        if (_tmpGraphicDescription == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpGraphicDescription)
        }
        // These three graphic timestamps are non-null Longs. The graphic update queries further
        // down write 0 to graphicFailedAt when they reset it. detachAllGraphics writes 0 to all
        // three.
        statement.bindLong(28, entity.graphicCheckedAt)
        statement.bindLong(29, entity.graphicReviewedAt)
        // graphicFailCount is an Int, widened to Long because the statement binds integers only as
        // Long. The readers narrow it back with toInt, and markGraphicFailed increments it inside
        // SQL.
        statement.bindLong(30, entity.graphicFailCount.toLong())
        statement.bindLong(31, entity.graphicFailedAt)
        // Booleans are stored as 1 for true and 0 for false. Several queries filter with equality:
        // isUnansweredDraft = 0 or = 1, and interviewIncomplete = 0. Those columns therefore need
        // exactly 0 or 1 for the filters to sort rows into drafts and non-drafts.
        val _tmp: Int = if (entity.isUnansweredDraft) 1 else 0
        statement.bindLong(32, _tmp.toLong())
        val _tmp_1: Int = if (entity.interviewIncomplete) 1 else 0
        statement.bindLong(33, _tmp_1.toLong())
        // createPhase and serverRevision are Ints widened to Long in the same way as
        // graphicFailCount, and they are read back with toInt.
        statement.bindLong(34, entity.createPhase.toLong())
        statement.bindText(35, entity.membershipRole)
        val _tmp_2: Int = if (entity.isShared) 1 else 0
        statement.bindLong(36, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.tourStartIntroPlayed) 1 else 0
        statement.bindLong(37, _tmp_3.toLong())
        statement.bindLong(38, entity.serverRevision.toLong())
        val _tmp_4: Int = if (entity.showStopAdvanceBar) 1 else 0
        statement.bindLong(39, _tmp_4.toLong())
        // lastOpenedAt fills the fortieth and last placeholder. Any value above 0 becomes the
        // trip's sort key in getAll and getAllLimited, ahead of serverUpdatedAt and updatedAt.
        statement.bindLong(40, entity.lastOpenedAt)
      }
    }
  }

  /**
   * Runs with isReadOnly false inside a transaction and returns the row id of the inserted row:
   * the one SQLite assigned when id was 0, otherwise the id given. A conflicting id or any other
   * constraint failure throws from the OR ABORT insert instead of returning. The entity passed in
   * is not changed, so a caller that passed id 0 must use the returned value to refer to the new
   * row.
   */
  public override suspend fun insert(trip: TripEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTripEntity.insertAndReturnId(_connection, trip)
    _result
  }

  /**
   * Looks up one trip by its local primary key. Returns null when no row has that id, including
   * for 0 or negative ids.
   */
  public override suspend fun getById(id: Long): TripEntity? {
    // The SQL text is a fresh local string on each call and is prepared inside the block. Apart
    // from the insert adapter, nothing is kept between calls.
    val _sql: String = "SELECT * FROM trips WHERE id = ?"
    // Reads pass isReadOnly true and inTransaction false. The block only prepares, binds, steps
    // and closes one SELECT, and its value becomes the method's result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on every path, including when a column
      // lookup or a read throws. The statement is therefore never left open on the connection that
      // performSuspending lent to the block.
      try {
        var _argIndex: Int = 1
        // Placeholder numbering starts at 1. The single ? in the WHERE clause receives id.
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name in the SELECT * result, so the mapping does not depend on the
        // table's physical column order. A missing column makes getColumnIndexOrThrow throw before
        // any row is read, rather than quietly reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        // _result is assigned exactly once, in one of the two branches. step() returns true only
        // when a row is available. An unknown id therefore takes the else branch and yields null.
        val _result: TripEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          // serverTripId is read through an isNull check. getLong alone reports 0 for a NULL
          // column, which would make an unlinked trip look linked to server id 0.
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          // Integer columns behind Int fields are read as Long and narrowed with toInt. toInt
          // keeps only the low 32 bits, so a stored value beyond Int range would come back
          // changed.
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          // Any non-zero stored value decodes to true, so reading is more lenient than bind, which
          // writes only 1 or 0.
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          // The constructor takes forty positional arguments. Their order must follow TripEntity's
          // parameter list, not the column order in the SQL. Two swapped fields of the same type
          // would still compile but store each value in the other field, so keep this list aligned
          // whenever the entity changes.
          _result = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement before performSuspending gives the connection
        // back. This holds whether the method returns a trip, returns null or throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the one most recently updated trip that is neither an unanswered draft nor an
   * incomplete interview. Returns null when the table is empty or every trip fails one of those
   * tests.
   */
  public override suspend fun getNewestCompletedTrip(): TripEntity? {
    // trimMargin removes everything up to and including the leading '|' on each line, plus the
    // blank first and last lines. The SQL text becomes just the indented query lines, and the
    // remaining spaces do not matter to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM trips
        |        WHERE isUnansweredDraft = 0 AND interviewIncomplete = 0
        |        ORDER BY updatedAt DESC, id DESC LIMIT 1
        |        
        """.trimMargin()
    // This query binds nothing. ORDER BY updatedAt DESC, id DESC LIMIT 1 picks the largest
    // updatedAt and breaks ties with the larger id. For example, trips 3 and 8 both at updatedAt
    // 1000 give trip 8. A later touchUpdatedAt, setInterviewProgress, updateRollingSummary or
    // updatePlanningProfile on trip 3 would make trip 3 the answer.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved once per call, before stepping, and reused for the single
        // row the LIMIT allows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _result: TripEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          // For rows this query returns, isUnansweredDraft and interviewIncomplete are always
          // stored as 0, because the WHERE clause demands it. Both fields therefore decode to
          // false here.
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          // Builds the entity the same way getById does. All seven full-row readers in this class
          // need the same edit whenever TripEntity gains, loses or reorders a field.
          _result = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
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
   * Lists every trip that is not an unanswered draft, optionally leaving out one id, in order of
   * each trip's most recent relevant time. Unlike getNewestCompletedTrip, it keeps trips whose
   * interview is still incomplete. Returns an empty list when nothing matches.
   */
  public override suspend fun getAll(excludeId: Long): List<TripEntity> {
    // The CASE makes each row sort by its first positive timestamp: lastOpenedAt if above 0, else
    // serverUpdatedAt if above 0, else updatedAt. Example: trip A has lastOpenedAt 0,
    // serverUpdatedAt 500 and updatedAt 900, so it sorts at 500. Trip B has lastOpenedAt 600, so
    // it sorts at 600. B comes before A even though A's updatedAt is larger. Equal keys fall back
    // to id DESC, so the order is fully determined.
    val _sql: String = """
        |
        |        SELECT * FROM trips
        |        WHERE isUnansweredDraft = 0 AND (? < 0 OR id != ?)
        |        ORDER BY CASE
        |                WHEN lastOpenedAt > 0 THEN lastOpenedAt
        |                WHEN serverUpdatedAt > 0 THEN serverUpdatedAt
        |                ELSE updatedAt
        |            END DESC,
        |            id DESC
        |        
        """.trimMargin()
    // Like the other reads, this runs read-only outside a transaction. The full result is
    // collected into memory before the block returns, so the list stays valid after the statement
    // is closed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // excludeId fills both placeholders. In the first, ? < 0 is true for any negative value,
        // which turns off the exclusion: excludeId -1 returns all non-draft trips. For 0 or above,
        // id != ? drops just that row, so excludeId 4 hides trip 4. An id that matches no row
        // excludes nothing.
        _stmt.bindLong(_argIndex, excludeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        // The list grows by one entity each time step() returns true. No matching rows leaves it
        // empty; it is never null.
        val _result: MutableList<TripEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          // graphicId reads as null after updateGraphicId or updateGraphicMeta wrote NULL for this
          // trip, or after detachAllGraphics cleared every row.
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          // Each boolean passes through an Int temporary and a != 0 test, which is the reverse of
          // the 1/0 encoding in bind.
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          // A new entity is built for each row, so items in the returned list share no mutable
          // state with one another or with the statement.
          _item = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter and ordering as getAll, plus a LIMIT on the row count. For the same excludeId and
   * data, its first entries match the start of getAll's list exactly, because id DESC makes the
   * order total. SQLite treats a negative LIMIT as no limit, and limit 0 returns an empty list.
   */
  public override suspend fun getAllLimited(excludeId: Long, limit: Int): List<TripEntity> {
    // Placeholders are numbered in the order they appear in the text. The two in the WHERE clause
    // take excludeId, and LIMIT takes the third, which is why limit is bound at index 3.
    val _sql: String = """
        |
        |        SELECT * FROM trips
        |        WHERE isUnansweredDraft = 0 AND (? < 0 OR id != ?)
        |        ORDER BY CASE
        |                WHEN lastOpenedAt > 0 THEN lastOpenedAt
        |                WHEN serverUpdatedAt > 0 THEN serverUpdatedAt
        |                ELSE updatedAt
        |            END DESC,
        |            id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, excludeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeId)
        _argIndex = 3
        // limit is widened to Long for binding. Example: a limit of 3 with ten qualifying trips
        // returns the three with the highest sort keys from the CASE above.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _result: MutableList<TripEntity> = mutableListOf()
        // SQLite has already sorted and cut the rows, so the loop only maps each one and appends
        // it in arrival order, which keeps that ordering.
        while (_stmt.step()) {
          val _item: TripEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          // graphicFailCount comes back as an Int. markGraphicFailed raises it by one in SQL, and
          // updateGraphicCheckedAt or updateGraphicReviewedAt resets it to 0.
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          _item = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts trips that are not unanswered drafts, including those with an incomplete interview. For
   * an empty table the count is 0.
   */
  public override suspend fun countNonDrafts(): Int {
    val _sql: String = "SELECT COUNT(*) FROM trips WHERE isUnansweredDraft = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields exactly one row even when nothing matches, so the else branch setting 0
        // is only a fallback. The count is read from column 0 and narrowed to Int.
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
   * Returns id and serverTripId for each trip flagged isUnansweredDraft = 1, without reading any
   * other column. An empty list means no drafts exist. The same flag is what
   * deleteUnansweredDrafts deletes by.
   */
  public override suspend fun getUnansweredDraftRefs(): List<UnansweredDraftRef> {
    val _sql: String = "SELECT id, serverTripId FROM trips WHERE isUnansweredDraft = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are fixed at 0 and 1 because the SELECT names exactly these two
        // columns, in this order. Reordering or extending that SELECT list requires changing these
        // constants by hand, since nothing looks them up by name.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfServerTripId: Int = 1
        val _result: MutableList<UnansweredDraftRef> = mutableListOf()
        while (_stmt.step()) {
          val _item: UnansweredDraftRef
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // A draft never linked to the server yields a ref whose serverTripId is null.
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          // UnansweredDraftRef is built positionally, with id first and serverTripId second.
          _item = UnansweredDraftRef(_tmpId,_tmpServerTripId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a trip by its server-side id. LIMIT 1 returns one row even if several share the value,
   * and without an ORDER BY which row is returned is not defined. getAllByServerTripId returns
   * every match.
   */
  public override suspend fun getByServerTripId(serverTripId: Long): TripEntity? {
    val _sql: String = "SELECT * FROM trips WHERE serverTripId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // serverTripId is a non-null Long, so this query always compares against a number. Rows
        // whose serverTripId is NULL never match.
        _stmt.bindLong(_argIndex, serverTripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        // Null when no trip carries that serverTripId.
        val _result: TripEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          _result = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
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
   * Finds a trip by its client-side identifier string. The extra condition clientUuid != '' stops
   * rows with an empty identifier from ever matching. Passing an empty string therefore always
   * yields null, even when rows with an empty clientUuid exist.
   */
  public override suspend fun getByClientUuid(clientUuid: String): TripEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM trips
        |        WHERE clientUuid = ? AND clientUuid != ''
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is bound as text into the only placeholder. Binding happens before the
        // column lookups, which is allowed because all of it precedes step().
        _stmt.bindText(_argIndex, clientUuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _result: TripEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          // For any row returned here, clientUuid equals the argument, since the WHERE clause
          // matched on it.
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          _result = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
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
   * Returns every trip whose serverTripId is set, drafts and incomplete interviews included. The
   * query has no ORDER BY, so callers must not rely on the order of the list.
   */
  public override suspend fun getAllLinkedToServer(): List<TripEntity> {
    val _sql: String = "SELECT * FROM trips WHERE serverTripId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved once before the loop and reused for every row, since they
        // are the same for all rows of one statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        // Starts empty and gains one entity per linked trip. An empty list means no trip has a
        // serverTripId.
        val _result: MutableList<TripEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          _item = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every local trip with the given serverTripId, including duplicates that
   * getByServerTripId would hide behind LIMIT 1. The list is empty when none match, and its order
   * is not defined.
   */
  public override suspend fun getAllByServerTripId(serverTripId: Long): List<TripEntity> {
    val _sql: String = "SELECT * FROM trips WHERE serverTripId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverTripId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfShortDescription: Int = getColumnIndexOrThrow(_stmt, "shortDescription")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfPace: Int = getColumnIndexOrThrow(_stmt, "pace")
        val _columnIndexOfRollingSummary: Int = getColumnIndexOrThrow(_stmt, "rollingSummary")
        val _columnIndexOfTourScope: Int = getColumnIndexOrThrow(_stmt, "tourScope")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDatesNotes: Int = getColumnIndexOrThrow(_stmt, "datesNotes")
        val _columnIndexOfTransportNotes: Int = getColumnIndexOrThrow(_stmt, "transportNotes")
        val _columnIndexOfTransportPlanKind: Int = getColumnIndexOrThrow(_stmt, "transportPlanKind")
        val _columnIndexOfTransportMode: Int = getColumnIndexOrThrow(_stmt, "transportMode")
        val _columnIndexOfMaxHoursOnRoad: Int = getColumnIndexOrThrow(_stmt, "maxHoursOnRoad")
        val _columnIndexOfPaceNote: Int = getColumnIndexOrThrow(_stmt, "paceNote")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "serverUpdatedAt")
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerTripId: Int = getColumnIndexOrThrow(_stmt, "serverTripId")
        val _columnIndexOfGraphicId: Int = getColumnIndexOrThrow(_stmt, "graphicId")
        val _columnIndexOfGraphicPublicId: Int = getColumnIndexOrThrow(_stmt, "graphicPublicId")
        val _columnIndexOfGraphicName: Int = getColumnIndexOrThrow(_stmt, "graphicName")
        val _columnIndexOfGraphicDescription: Int = getColumnIndexOrThrow(_stmt, "graphicDescription")
        val _columnIndexOfGraphicCheckedAt: Int = getColumnIndexOrThrow(_stmt, "graphicCheckedAt")
        val _columnIndexOfGraphicReviewedAt: Int = getColumnIndexOrThrow(_stmt, "graphicReviewedAt")
        val _columnIndexOfGraphicFailCount: Int = getColumnIndexOrThrow(_stmt, "graphicFailCount")
        val _columnIndexOfGraphicFailedAt: Int = getColumnIndexOrThrow(_stmt, "graphicFailedAt")
        val _columnIndexOfIsUnansweredDraft: Int = getColumnIndexOrThrow(_stmt, "isUnansweredDraft")
        val _columnIndexOfInterviewIncomplete: Int = getColumnIndexOrThrow(_stmt, "interviewIncomplete")
        val _columnIndexOfCreatePhase: Int = getColumnIndexOrThrow(_stmt, "createPhase")
        val _columnIndexOfMembershipRole: Int = getColumnIndexOrThrow(_stmt, "membershipRole")
        val _columnIndexOfIsShared: Int = getColumnIndexOrThrow(_stmt, "isShared")
        val _columnIndexOfTourStartIntroPlayed: Int = getColumnIndexOrThrow(_stmt, "tourStartIntroPlayed")
        val _columnIndexOfServerRevision: Int = getColumnIndexOrThrow(_stmt, "serverRevision")
        val _columnIndexOfShowStopAdvanceBar: Int = getColumnIndexOrThrow(_stmt, "showStopAdvanceBar")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _result: MutableList<TripEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TripEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpShortDescription: String
          _tmpShortDescription = _stmt.getText(_columnIndexOfShortDescription)
          val _tmpStartDate: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpInterests: String
          _tmpInterests = _stmt.getText(_columnIndexOfInterests)
          val _tmpPace: String
          _tmpPace = _stmt.getText(_columnIndexOfPace)
          val _tmpRollingSummary: String
          _tmpRollingSummary = _stmt.getText(_columnIndexOfRollingSummary)
          val _tmpTourScope: String
          _tmpTourScope = _stmt.getText(_columnIndexOfTourScope)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStartTime: String
          _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          val _tmpEndTime: String
          _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          val _tmpDatesNotes: String
          _tmpDatesNotes = _stmt.getText(_columnIndexOfDatesNotes)
          val _tmpTransportNotes: String
          _tmpTransportNotes = _stmt.getText(_columnIndexOfTransportNotes)
          val _tmpTransportPlanKind: String
          _tmpTransportPlanKind = _stmt.getText(_columnIndexOfTransportPlanKind)
          val _tmpTransportMode: String
          _tmpTransportMode = _stmt.getText(_columnIndexOfTransportMode)
          val _tmpMaxHoursOnRoad: String
          _tmpMaxHoursOnRoad = _stmt.getText(_columnIndexOfMaxHoursOnRoad)
          val _tmpPaceNote: String
          _tmpPaceNote = _stmt.getText(_columnIndexOfPaceNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerUpdatedAt: Long
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerTripId: Long?
          if (_stmt.isNull(_columnIndexOfServerTripId)) {
            _tmpServerTripId = null
          } else {
            _tmpServerTripId = _stmt.getLong(_columnIndexOfServerTripId)
          }
          val _tmpGraphicId: Long?
          if (_stmt.isNull(_columnIndexOfGraphicId)) {
            _tmpGraphicId = null
          } else {
            _tmpGraphicId = _stmt.getLong(_columnIndexOfGraphicId)
          }
          val _tmpGraphicPublicId: String?
          if (_stmt.isNull(_columnIndexOfGraphicPublicId)) {
            _tmpGraphicPublicId = null
          } else {
            _tmpGraphicPublicId = _stmt.getText(_columnIndexOfGraphicPublicId)
          }
          val _tmpGraphicName: String?
          if (_stmt.isNull(_columnIndexOfGraphicName)) {
            _tmpGraphicName = null
          } else {
            _tmpGraphicName = _stmt.getText(_columnIndexOfGraphicName)
          }
          val _tmpGraphicDescription: String?
          if (_stmt.isNull(_columnIndexOfGraphicDescription)) {
            _tmpGraphicDescription = null
          } else {
            _tmpGraphicDescription = _stmt.getText(_columnIndexOfGraphicDescription)
          }
          val _tmpGraphicCheckedAt: Long
          _tmpGraphicCheckedAt = _stmt.getLong(_columnIndexOfGraphicCheckedAt)
          val _tmpGraphicReviewedAt: Long
          _tmpGraphicReviewedAt = _stmt.getLong(_columnIndexOfGraphicReviewedAt)
          val _tmpGraphicFailCount: Int
          _tmpGraphicFailCount = _stmt.getLong(_columnIndexOfGraphicFailCount).toInt()
          val _tmpGraphicFailedAt: Long
          _tmpGraphicFailedAt = _stmt.getLong(_columnIndexOfGraphicFailedAt)
          val _tmpIsUnansweredDraft: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnansweredDraft).toInt()
          _tmpIsUnansweredDraft = _tmp != 0
          val _tmpInterviewIncomplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInterviewIncomplete).toInt()
          _tmpInterviewIncomplete = _tmp_1 != 0
          val _tmpCreatePhase: Int
          _tmpCreatePhase = _stmt.getLong(_columnIndexOfCreatePhase).toInt()
          val _tmpMembershipRole: String
          _tmpMembershipRole = _stmt.getText(_columnIndexOfMembershipRole)
          val _tmpIsShared: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsShared).toInt()
          _tmpIsShared = _tmp_2 != 0
          val _tmpTourStartIntroPlayed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTourStartIntroPlayed).toInt()
          _tmpTourStartIntroPlayed = _tmp_3 != 0
          val _tmpServerRevision: Int
          _tmpServerRevision = _stmt.getLong(_columnIndexOfServerRevision).toInt()
          val _tmpShowStopAdvanceBar: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfShowStopAdvanceBar).toInt()
          _tmpShowStopAdvanceBar = _tmp_4 != 0
          val _tmpLastOpenedAt: Long
          _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          _item = TripEntity(_tmpId,_tmpTitle,_tmpShortDescription,_tmpStartDate,_tmpEndDate,_tmpInterests,_tmpPace,_tmpRollingSummary,_tmpTourScope,_tmpNotes,_tmpStartTime,_tmpEndTime,_tmpDatesNotes,_tmpTransportNotes,_tmpTransportPlanKind,_tmpTransportMode,_tmpMaxHoursOnRoad,_tmpPaceNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerUpdatedAt,_tmpClientUuid,_tmpServerTripId,_tmpGraphicId,_tmpGraphicPublicId,_tmpGraphicName,_tmpGraphicDescription,_tmpGraphicCheckedAt,_tmpGraphicReviewedAt,_tmpGraphicFailCount,_tmpGraphicFailedAt,_tmpIsUnansweredDraft,_tmpInterviewIncomplete,_tmpCreatePhase,_tmpMembershipRole,_tmpIsShared,_tmpTourStartIntroPlayed,_tmpServerRevision,_tmpShowStopAdvanceBar,_tmpLastOpenedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the draft flag on one trip. A tripId that matches no row changes nothing and
   * raises no error. The method returns no row count, so callers cannot tell the two cases apart.
   */
  public override suspend fun setUnansweredDraft(tripId: Long, isUnansweredDraft: Boolean) {
    val _sql: String = "UPDATE trips SET isUnansweredDraft = ? WHERE id = ?"
    // Writes pass isReadOnly false and inTransaction true, so the UPDATE runs on a writable
    // connection inside a transaction. The transaction commits when the block returns and is
    // rolled back if it throws.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The flag is encoded as 1 or 0, matching how bind stores it, so the = 0 and = 1 filters
        // in the queries above keep classifying the trip correctly.
        val _tmp: Int = if (isUnansweredDraft) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        // step() executes the UPDATE. A write yields no rows, and the Boolean it returns is
        // discarded.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates the interview flag, createPhase and updatedAt together in one statement, so no reader
   * sees one changed without the others. Setting interviewIncomplete to false makes a non-draft
   * trip eligible for getNewestCompletedTrip, and the new updatedAt feeds that method's ordering.
   */
  public override suspend fun setInterviewProgress(
    tripId: Long,
    interviewIncomplete: Boolean,
    createPhase: Int,
    updatedAt: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE trips SET
        |            interviewIncomplete = ?,
        |            createPhase = ?,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders follow the SET list and then the WHERE clause: the flag is 1, createPhase
        // 2, updatedAt 3 and tripId 4.
        val _tmp: Int = if (interviewIncomplete) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, createPhase.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every trip flagged as an unanswered draft in one statement. Refs taken earlier from
   * getUnansweredDraftRefs describe the rows removed here, unless the flags change between the two
   * calls.
   */
  public override suspend fun deleteUnansweredDrafts() {
    val _sql: String = "DELETE FROM trips WHERE isUnansweredDraft = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No placeholder is bound; stepping once runs the whole DELETE, however many rows it
        // removes, including none.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites updatedAt alone for one trip, with the value taken as given. An older time can move
   * the trip down in getNewestCompletedTrip, and in getAll whenever the trip falls back to
   * updatedAt as its sort key.
   */
  public override suspend fun touchUpdatedAt(tripId: Long, updatedAt: Long) {
    val _sql: String = "UPDATE trips SET updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores when a trip was opened. Any value above 0 becomes the trip's sort key in getAll and
   * getAllLimited, ahead of serverUpdatedAt and updatedAt. Writing 0 sends the trip back to those
   * fallbacks.
   */
  public override suspend fun updateLastOpenedAt(tripId: Long, lastOpenedAt: Long) {
    val _sql: String = "UPDATE trips SET lastOpenedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastOpenedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the server-side update time. It is the second sort key in getAll, used only when
   * lastOpenedAt is 0 and only when the value itself is above 0. updatedAt is untouched, so
   * getNewestCompletedTrip is unaffected.
   */
  public override suspend fun updateServerUpdatedAt(tripId: Long, serverUpdatedAt: Long) {
    val _sql: String = "UPDATE trips SET serverUpdatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverUpdatedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one trip by its local id. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteById(tripId: Long) {
    val _sql: String = "DELETE FROM trips WHERE id = ?"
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
   * Replaces rollingSummary and updatedAt in one statement, so a summary change also moves the
   * trip in every ordering based on updatedAt.
   */
  public override suspend fun updateRollingSummary(
    tripId: Long,
    summary: String,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE trips SET rollingSummary = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // summary is bound first because rollingSummary is the first SET column; updatedAt takes
        // placeholder 2 and tripId placeholder 3.
        _stmt.bindText(_argIndex, summary)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites seventeen planning columns plus updatedAt for one trip in a single UPDATE. Ids,
   * server and graphic columns, flags, createdAt and lastOpenedAt are untouched. Each non-null
   * String argument overwrites its column even when the value is unchanged, so callers must pass
   * the current value of any field they do not mean to change.
   */
  public override suspend fun updatePlanningProfile(
    tripId: Long,
    title: String,
    shortDescription: String,
    interests: String,
    pace: String,
    startDate: String?,
    endDate: String?,
    rollingSummary: String,
    tourScope: String,
    notes: String,
    startTime: String,
    endTime: String,
    datesNotes: String,
    transportNotes: String,
    transportPlanKind: String,
    transportMode: String,
    maxHoursOnRoad: String,
    paceNote: String,
    updatedAt: Long,
  ) {
    // Placeholder numbers follow this SET list, whose order differs from the table's column order.
    // Here interests is placeholder 3 and startDate 5, while in the insert startDate is 4 and
    // interests 6. Binding by insert position would swap values.
    val _sql: String = """
        |
        |        UPDATE trips SET
        |            title = ?,
        |            shortDescription = ?,
        |            interests = ?,
        |            pace = ?,
        |            startDate = ?,
        |            endDate = ?,
        |            rollingSummary = ?,
        |            tourScope = ?,
        |            notes = ?,
        |            startTime = ?,
        |            endTime = ?,
        |            datesNotes = ?,
        |            transportNotes = ?,
        |            transportPlanKind = ?,
        |            transportMode = ?,
        |            maxHoursOnRoad = ?,
        |            paceNote = ?,
        |            updatedAt = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, shortDescription)
        _argIndex = 3
        _stmt.bindText(_argIndex, interests)
        _argIndex = 4
        _stmt.bindText(_argIndex, pace)
        _argIndex = 5
        // startDate and endDate are the only nullable arguments. Null binds SQL NULL, so the dates
        // can be cleared; every other text argument is always written as a string.
        if (startDate == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, startDate)
        }
        _argIndex = 6
        if (endDate == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, endDate)
        }
        _argIndex = 7
        _stmt.bindText(_argIndex, rollingSummary)
        _argIndex = 8
        _stmt.bindText(_argIndex, tourScope)
        _argIndex = 9
        _stmt.bindText(_argIndex, notes)
        _argIndex = 10
        _stmt.bindText(_argIndex, startTime)
        _argIndex = 11
        _stmt.bindText(_argIndex, endTime)
        _argIndex = 12
        _stmt.bindText(_argIndex, datesNotes)
        _argIndex = 13
        _stmt.bindText(_argIndex, transportNotes)
        _argIndex = 14
        _stmt.bindText(_argIndex, transportPlanKind)
        _argIndex = 15
        _stmt.bindText(_argIndex, transportMode)
        _argIndex = 16
        _stmt.bindText(_argIndex, maxHoursOnRoad)
        _argIndex = 17
        _stmt.bindText(_argIndex, paceNote)
        _argIndex = 18
        // updatedAt and tripId take the last two placeholders, 18 and 19. Adding a SET column
        // above them shifts both numbers.
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 19
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Links a local trip to a server id. The parameter is non-null, so this method cannot unlink a
   * trip. Once it runs, getByServerTripId, getAllByServerTripId and getAllLinkedToServer all find
   * the row.
   */
  public override suspend fun updateServerTripId(tripId: Long, serverTripId: Long) {
    val _sql: String = "UPDATE trips SET serverTripId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverTripId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites membershipRole only. No timestamp changes, so the trip keeps its place in every
   * ordering above.
   */
  public override suspend fun updateMembershipRole(tripId: Long, membershipRole: String) {
    val _sql: String = "UPDATE trips SET membershipRole = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, membershipRole)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the shared flag as 1 or 0 for one trip, bound first with tripId second. None of the
   * queries in this class filter on isShared.
   */
  public override suspend fun updateIsShared(tripId: Long, isShared: Boolean) {
    val _sql: String = "UPDATE trips SET isShared = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isShared) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes tourStartIntroPlayed as 1 or 0 for one trip. Timestamps are left unchanged, so list
   * order is unaffected.
   */
  public override suspend fun updateTourStartIntroPlayed(tripId: Long, played: Boolean) {
    val _sql: String = "UPDATE trips SET tourStartIntroPlayed = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (played) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes showStopAdvanceBar as 1 or 0 for one trip. As in the other single-flag updates, the
   * flag takes placeholder 1 and tripId placeholder 2.
   */
  public override suspend fun updateShowStopAdvanceBar(tripId: Long, show: Boolean) {
    val _sql: String = "UPDATE trips SET showStopAdvanceBar = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (show) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces clientUuid for one trip. Writing an empty string hides the trip from getByClientUuid,
   * whose query skips empty identifiers.
   */
  public override suspend fun updateClientUuid(tripId: Long, clientUuid: String) {
    val _sql: String = "UPDATE trips SET clientUuid = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientUuid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the revision, an Int widened to Long, and changes no other column. Reads narrow it back
   * with toInt.
   */
  public override suspend fun updateServerRevision(tripId: Long, revision: Int) {
    val _sql: String = "UPDATE trips SET serverRevision = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, revision.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears graphicId alone. Null writes SQL NULL and leaves graphicPublicId, graphicName
   * and graphicDescription as they were, unlike updateGraphicMeta, which writes all four.
   */
  public override suspend fun updateGraphicId(tripId: Long, graphicId: Long?) {
    val _sql: String = "UPDATE trips SET graphicId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (graphicId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, graphicId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the four graphic identity columns together, each of which may be null; passing null for
   * all four clears them. The timing and failure columns are changed only by
   * updateGraphicCheckedAt, updateGraphicReviewedAt, markGraphicFailed and detachAllGraphics.
   */
  public override suspend fun updateGraphicMeta(
    tripId: Long,
    graphicId: Long?,
    graphicPublicId: String?,
    graphicName: String?,
    graphicDescription: String?,
  ) {
    val _sql: String = """
        |
        |        UPDATE trips SET
        |            graphicId = ?,
        |            graphicPublicId = ?,
        |            graphicName = ?,
        |            graphicDescription = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each of the four values binds as NULL or as its value, in SET order, with tripId last at
        // placeholder 5.
        if (graphicId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, graphicId)
        }
        _argIndex = 2
        if (graphicPublicId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, graphicPublicId)
        }
        _argIndex = 3
        if (graphicName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, graphicName)
        }
        _argIndex = 4
        if (graphicDescription == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, graphicDescription)
        }
        _argIndex = 5
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a check time and resets graphicFailCount and graphicFailedAt to 0 in the same
   * statement. Example: a trip with failCount 3 and failedAt 5000, checked at 9000, ends with
   * checkedAt 9000, failCount 0 and failedAt 0.
   */
  public override suspend fun updateGraphicCheckedAt(tripId: Long, at: Long) {
    val _sql: String = "UPDATE trips SET graphicCheckedAt = ?, graphicFailCount = 0, graphicFailedAt = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same failure reset as updateGraphicCheckedAt but stamps graphicReviewedAt instead,
   * leaving graphicCheckedAt unchanged.
   */
  public override suspend fun updateGraphicReviewedAt(tripId: Long, at: Long) {
    val _sql: String = "UPDATE trips SET graphicReviewedAt = ?, graphicFailCount = 0, graphicFailedAt = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to graphicFailCount inside SQL rather than reading it and writing it back. The
   * increment and the new graphicFailedAt therefore land in one statement within the write
   * transaction. Example: failCount 2 becomes 3 and failedAt becomes the given time. An unknown
   * tripId changes nothing.
   */
  public override suspend fun markGraphicFailed(tripId: Long, at: Long) {
    val _sql: String = "UPDATE trips SET graphicFailCount = graphicFailCount + 1, graphicFailedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tripId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the graphic identity columns to NULL and the four graphic timing and count columns to 0
   * on every trip, because the UPDATE has no WHERE clause. Returns how many rows it changed.
   */
  public override suspend fun detachAllGraphics(): Int {
    val _sql: String = """
        |
        |        UPDATE trips SET graphicId = NULL, graphicPublicId = NULL, graphicName = NULL,
        |            graphicDescription = NULL, graphicCheckedAt = 0, graphicReviewedAt = 0,
        |            graphicFailCount = 0, graphicFailedAt = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // The statement must be stepped before getTotalChangedRows, which reports the rows changed
        // by the most recent statement on this connection. With no WHERE clause that equals the
        // number of trips: 5 for a table of five, 0 for an empty table.
        _stmt.step()
        _result = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every trip with one DELETE that has no WHERE clause. Unlike detachAllGraphics it
   * returns nothing, so callers cannot learn how many rows were removed.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM trips"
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
   * Lists the type converter classes this implementation needs. It is empty because every field
   * maps directly to an integer or text column.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
