/*
 * Writes a TripEntity to the trips table as a single insert-or-replace statement with 40
 * positional parameters. Room gets the SQL text from createQuery and fills the parameters with
 * bind for each entity. The index of each bind call must match the column's position in the query.
 * Nullable fields are bound as SQL NULL, booleans as 1 or 0, and Int fields are widened to Long.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

class TripEntityInsertAdapter : EntityInsertAdapter<TripEntity>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the key when id is an integer
     * primary key. A nonzero id replaces the row that already has that id instead of failing.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trips` (`id`,`title`,`shortDescription`,`startDate`,`endDate`,`interests`,`pace`,`rollingSummary`,`tourScope`,`notes`,`startTime`,`endTime`,`datesNotes`,`transportNotes`,`transportPlanKind`,`transportMode`,`maxHoursOnRoad`,`paceNote`,`createdAt`,`updatedAt`,`serverUpdatedAt`,`clientUuid`,`serverTripId`,`graphicId`,`graphicPublicId`,`graphicName`,`graphicDescription`,`graphicCheckedAt`,`graphicReviewedAt`,`graphicFailCount`,`graphicFailedAt`,`isUnansweredDraft`,`interviewIncomplete`,`createPhase`,`membershipRole`,`isShared`,`tourStartIntroPlayed`,`serverRevision`,`showStopAdvanceBar`,`lastOpenedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TripEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.shortDescription)
        // startDate and endDate are nullable, so each is read once into a local and then bound as
        // NULL or as text at its own position.
        val _tmpStartDate = entity.startDate
        if (_tmpStartDate == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpStartDate)
        }
        val _tmpEndDate = entity.endDate
        if (_tmpEndDate == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpEndDate)
        }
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
        statement.bindLong(19, entity.createdAt)
        statement.bindLong(20, entity.updatedAt)
        statement.bindLong(21, entity.serverUpdatedAt)
        statement.bindText(22, entity.clientUuid)
        // serverTripId and graphicId are nullable numbers, bound as NULL when absent and as
        // integers otherwise.
        val _tmpServerTripId = entity.serverTripId
        if (_tmpServerTripId == null) {
            statement.bindNull(23)
        } else {
            statement.bindLong(23, _tmpServerTripId)
        }
        val _tmpGraphicId = entity.graphicId
        if (_tmpGraphicId == null) {
            statement.bindNull(24)
        } else {
            statement.bindLong(24, _tmpGraphicId)
        }
        val _tmpGraphicPublicId = entity.graphicPublicId
        if (_tmpGraphicPublicId == null) {
            statement.bindNull(25)
        } else {
            statement.bindText(25, _tmpGraphicPublicId)
        }
        val _tmpGraphicName = entity.graphicName
        if (_tmpGraphicName == null) {
            statement.bindNull(26)
        } else {
            statement.bindText(26, _tmpGraphicName)
        }
        val _tmpGraphicDescription = entity.graphicDescription
        if (_tmpGraphicDescription == null) {
            statement.bindNull(27)
        } else {
            statement.bindText(27, _tmpGraphicDescription)
        }
        statement.bindLong(28, entity.graphicCheckedAt)
        statement.bindLong(29, entity.graphicReviewedAt)
        // graphicFailCount is an Int widened to Long for bindLong, so a count of 3 is stored as
        // the integer 3.
        statement.bindLong(30, entity.graphicFailCount.toLong())
        statement.bindLong(31, entity.graphicFailedAt)
        // SQLite has no boolean type, so each flag is stored as an integer; for example,
        // isUnansweredDraft set to true binds 1 at position 32.
        val _tmp = if (entity.isUnansweredDraft) 1L else 0L
        statement.bindLong(32, _tmp)
        val _tmp_1 = if (entity.interviewIncomplete) 1L else 0L
        statement.bindLong(33, _tmp_1)
        statement.bindLong(34, entity.createPhase.toLong())
        statement.bindText(35, entity.membershipRole)
        val _tmp_2 = if (entity.isShared) 1L else 0L
        statement.bindLong(36, _tmp_2)
        val _tmp_3 = if (entity.tourStartIntroPlayed) 1L else 0L
        statement.bindLong(37, _tmp_3)
        statement.bindLong(38, entity.serverRevision.toLong())
        // This flag goes through an Int before widening, but it stores the same 1 or 0 as the
        // other flags.
        val _tmp_4 = if (entity.showStopAdvanceBar) 1 else 0
        statement.bindLong(39, _tmp_4.toLong())
        // lastOpenedAt fills the 40th placeholder, the last column in the query. Adding a column
        // needs a new placeholder and a bind call at the matching index.
        statement.bindLong(40, entity.lastOpenedAt)
    }
}
