/*
 * Declares the Room queries for the trips table: whole-row insert and lookups, plus many
 * single-purpose UPDATE statements. Each UPDATE writes only the columns it names and leaves the
 * rest of the row as it was. getAll, getAllLimited, getNewestCompletedTrip and countNonDrafts
 * consider only rows with createPhase = 1. The draft queries at the end also require empty
 * destination, participants, transportMode and desiredTitle, and no interview_sessions or
 * audio_files rows. Statements keyed by id quietly affect nothing when no trip has that id.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

@Dao
interface TripDao {
    /**
     * REPLACE deletes an existing row that conflicts on a key and inserts the new one; the
     * returned Long is the row id of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(trip: TripEntity): Long

    /**
     * Returns null when no trip has the id.
     */
    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getById(id: Long): TripEntity?

    @Query("SELECT * FROM trips WHERE serverTripId = :serverTripId LIMIT 1")
    suspend fun getByServerTripId(serverTripId: Long): TripEntity?

    @Query("SELECT * FROM trips WHERE (:excludeId < 0 OR id != :excludeId) AND createPhase = 1")
    suspend fun getAll(excludeId: Long): List<TripEntity>

    /**
     * A negative excludeId turns off the exclusion: -1 returns every createPhase = 1 row, while 5
     * returns all of them except trip 5. getAll applies the same rule without ordering or a limit.
     * This query returns the highest ids first and at most limit rows.
     */
    @Query("SELECT * FROM trips WHERE (:excludeId < 0 OR id != :excludeId) AND createPhase = 1 ORDER BY id DESC LIMIT :limit")
    suspend fun getAllLimited(excludeId: Long, limit: Int): List<TripEntity>

    /**
     * Rows whose serverTripId is 0, negative or NULL are left out, since NULL > 0 is not true.
     */
    @Query("SELECT * FROM trips WHERE serverTripId > 0")
    suspend fun getAllLinkedToServer(): List<TripEntity>

    /**
     * Picks the createPhase = 1 row with the highest id, or returns null if there is none.
     */
    @Query("SELECT * FROM trips WHERE createPhase = 1 ORDER BY id DESC LIMIT 1")
    suspend fun getNewestCompletedTrip(): TripEntity?

    @Query("DELETE FROM trips WHERE id = :tripId")
    suspend fun deleteById(tripId: Long)

    /**
     * Deletes every trip row; there is no filter.
     */
    @Query("DELETE FROM trips")
    suspend fun deleteAll()

    /**
     * Counts the same set of rows that getAll(-1) returns.
     */
    @Query("SELECT COUNT(*) FROM trips WHERE createPhase = 1")
    suspend fun countNonDrafts(): Int

    /**
     * Changing the linked graphic also resets retainedGraphicCheckedAt to 0, as updateGraphicMeta
     * and detachAllGraphics do; passing null clears the link.
     */
    @Query("UPDATE trips SET graphicId = :graphicId, retainedGraphicCheckedAt = 0 WHERE id = :tripId")
    suspend fun updateGraphicId(tripId: Long, graphicId: Long?)

    @Query("UPDATE trips SET retainedGraphicCheckedAt = :at WHERE id = :tripId")
    suspend fun updateGraphicCheckedAt(tripId: Long, at: Long)

    @Query("UPDATE trips SET retainedGraphicLastReviewedAt = :at WHERE id = :tripId")
    suspend fun updateGraphicReviewedAt(tripId: Long, at: Long)

    /**
     * Sets the graphic id and its three text fields in one statement and resets
     * retainedGraphicCheckedAt to 0. Null strings are stored as NULL, whereas detachAllGraphics
     * writes empty strings.
     */
    @Query("UPDATE trips SET graphicPublicId = :graphicPublicId, graphicName = :graphicName, graphicDescription = :graphicDescription, graphicId = :graphicId, retainedGraphicCheckedAt = 0 WHERE id = :tripId")
    suspend fun updateGraphicMeta(tripId: Long, graphicId: Long?, graphicPublicId: String?, graphicName: String?, graphicDescription: String?)

    /**
     * Has no WHERE clause, so it affects every trip. The returned Int is the number of rows
     * changed, which equals the number of rows in the table.
     */
    @Query("UPDATE trips SET graphicId = NULL, graphicPublicId = '', graphicName = '', graphicDescription = '', retainedGraphicCheckedAt = 0")
    suspend fun detachAllGraphics(): Int

    /**
     * Records the failure time without touching graphicId or retainedGraphicCheckedAt.
     */
    @Query("UPDATE trips SET retainedGraphicLastFailedAt = :at WHERE id = :tripId")
    suspend fun markGraphicFailed(tripId: Long, at: Long)

    /**
     * Room stores the Boolean as 1 or 0; updateIsShared and updateTourStartIntroPlayed work the
     * same way.
     */
    @Query("UPDATE trips SET showStopAdvanceBar = :show WHERE id = :tripId")
    suspend fun updateShowStopAdvanceBar(tripId: Long, show: Boolean)

    @Query("UPDATE trips SET isShared = :isShared WHERE id = :tripId")
    suspend fun updateIsShared(tripId: Long, isShared: Boolean)

    @Query("UPDATE trips SET lastOpenedAt = :lastOpenedAt WHERE id = :tripId")
    suspend fun updateLastOpenedAt(tripId: Long, lastOpenedAt: Long)

    /**
     * Changes updatedAt alone; updateRollingSummary and updatePlanningProfile set it themselves in
     * the same statement as their other columns.
     */
    @Query("UPDATE trips SET updatedAt = :updatedAt WHERE id = :tripId")
    suspend fun touchUpdatedAt(tripId: Long, updatedAt: Long)

    @Query("UPDATE trips SET rollingSummary = :summary, updatedAt = :updatedAt WHERE id = :tripId")
    suspend fun updateRollingSummary(tripId: Long, summary: String, updatedAt: Long)

    @Query("UPDATE trips SET clientUuid = :clientUuid WHERE id = :tripId")
    suspend fun updateClientUuid(tripId: Long, clientUuid: String)

    @Query("UPDATE trips SET serverRevision = :revision WHERE id = :tripId")
    suspend fun updateServerRevision(tripId: Long, revision: Int)

    @Query("UPDATE trips SET serverUpdatedAt = :serverUpdatedAt WHERE id = :tripId")
    suspend fun updateServerUpdatedAt(tripId: Long, serverUpdatedAt: Long)

    @Query("UPDATE trips SET membershipRole = :membershipRole WHERE id = :tripId")
    suspend fun updateMembershipRole(tripId: Long, membershipRole: String)

    /**
     * A value above 0 makes the trip appear in getAllLinkedToServer, and getByServerTripId can
     * then find it.
     */
    @Query("UPDATE trips SET serverTripId = :serverTripId WHERE id = :tripId")
    suspend fun updateServerTripId(tripId: Long, serverTripId: Long)

    @Query("UPDATE trips SET tourStartIntroPlayed = :played WHERE id = :tripId")
    suspend fun updateTourStartIntroPlayed(tripId: Long, played: Boolean)

    /**
     * Not every parameter name matches its column: maxHoursOnRoad is written to
     * maxDailyDrivingHours, and paceNote is written to transportPlanNotes. Only startDate and
     * endDate accept null; every other text column receives a non-null value.
     */
    @Query("UPDATE trips SET planningTitle = :title, planningShortDescription = :shortDescription, planningInterests = :interests, planningPace = :pace, planningStartDate = :startDate, planningEndDate = :endDate, planningRollingSummary = :rollingSummary, planningTourScope = :tourScope, planningNotes = :notes, planningStartTime = :startTime, planningEndTime = :endTime, planningDatesNotes = :datesNotes, planningTransportNotes = :transportNotes, transportPlanKind = :transportPlanKind, transportMode = :transportMode, maxDailyDrivingHours = :maxHoursOnRoad, transportPlanNotes = :paceNote, updatedAt = :updatedAt WHERE id = :tripId")
    suspend fun updatePlanningProfile(tripId: Long, title: String, shortDescription: String, interests: String, pace: String, startDate: String?, endDate: String?, rollingSummary: String, tourScope: String, notes: String, startTime: String, endTime: String, datesNotes: String, transportNotes: String, transportPlanKind: String, transportMode: String, maxHoursOnRoad: String, paceNote: String, updatedAt: Long)

    /**
     * Returns every trip that shares the server id, whereas getByServerTripId stops at one row
     * with no ORDER BY, so which of several matches it picks is unspecified.
     */
    @Query("SELECT * FROM trips WHERE serverTripId = :serverTripId")
    suspend fun getAllByServerTripId(serverTripId: Long): List<TripEntity>

    /**
     * Returns one row for the clientUuid, or null; with no ORDER BY, the choice among duplicates
     * is unspecified.
     */
    @Query("SELECT * FROM trips WHERE clientUuid = :clientUuid LIMIT 1")
    suspend fun getByClientUuid(clientUuid: String): TripEntity?

    @Query("UPDATE trips SET createPhase = :createPhase, isInterviewIncomplete = :interviewIncomplete, createdAt = :updatedAt, updatedAt = :updatedAt WHERE id = :tripId")
    suspend fun setInterviewProgress(tripId: Long, interviewIncomplete: Boolean, createPhase: Int, updatedAt: Long)

    /**
     * The flag is one of the conditions deleteUnansweredDrafts requires. getUnansweredDraftRefs
     * does not filter on it and returns it as a column for each row instead.
     */
    @Query("UPDATE trips SET isUnansweredDraft = :isUnansweredDraft WHERE id = :tripId")
    suspend fun setUnansweredDraft(tripId: Long, isUnansweredDraft: Boolean)

    /** Lean phase-1 rows whose input is empty AND that the user never started
     *  recording. */
    @Query("SELECT id, isEntryDraft, participants, destination, transportMode, desiredTitle, isUnansweredDraft FROM trips WHERE createPhase = 1 AND destination = '' AND participants = '' AND transportMode = '' AND desiredTitle = '' AND id NOT IN (SELECT DISTINCT tripId FROM interview_sessions) AND id NOT IN (SELECT DISTINCT tripId FROM audio_files)")
    suspend fun getUnansweredDraftRefs(): List<UnansweredDraftRef>

    /** Delete phase-1 drafts the user opened (`isUnansweredDraft`) but never answered — no
     *  input fields and no recording. */
    @Query("DELETE FROM trips WHERE createPhase = 1 AND isUnansweredDraft = 1 AND destination = '' AND participants = '' AND transportMode = '' AND desiredTitle = '' AND id NOT IN (SELECT DISTINCT tripId FROM interview_sessions) AND id NOT IN (SELECT DISTINCT tripId FROM audio_files)")
    suspend fun deleteUnansweredDrafts()
}
