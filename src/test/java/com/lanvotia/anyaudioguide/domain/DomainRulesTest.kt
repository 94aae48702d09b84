package com.lanvotia.anyaudioguide.domain

import com.lanvotia.anyaudioguide.audio.NaturalDelayPlanner
import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto
import com.lanvotia.anyaudioguide.domain.model.AudioChapter
import com.lanvotia.anyaudioguide.domain.model.AudioChapterTiming
import com.lanvotia.anyaudioguide.domain.model.StopProgressMerge
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourFieldId
import com.lanvotia.anyaudioguide.domain.model.TourValidationMsg
import com.lanvotia.anyaudioguide.domain.model.TripRangeProblem
import com.lanvotia.anyaudioguide.domain.model.arriveTimeSortMinutes
import com.lanvotia.anyaudioguide.domain.model.clampedForSave
import com.lanvotia.anyaudioguide.domain.model.normalizeClockOrNull
import com.lanvotia.anyaudioguide.domain.model.tripRangeProblem
import com.lanvotia.anyaudioguide.domain.model.validateForSave
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tour draft save rules, clock and date order, stop progress sync, chapter markers, and the transcript filters of the voice turns. */
class DomainRulesTest {
    private fun messages(draft: TourDraft, opened: TourDraft) =
        draft.validateForSave(opened).errors.map { it.message }

    @Test
    fun saveChecksOnlyChangedFieldsAgainstCodePointLimits() {
        val opened = TourDraft(title = "Rome", notes = "x".repeat(3000), transportMode = "CAR")
        assertTrue(opened.copy(title = "").validateForSave().ok)
        // Unchanged text already over its limit does not block the save.
        assertTrue(opened.copy(title = " Rome ", transportMode = " car").validateForSave(opened).ok)
        assertEquals(listOf(TourValidationMsg.EnterTourTitle), messages(opened.copy(title = "  "), opened))
        // Limits count code points: 255 emoji fit, 256 do not.
        assertTrue(opened.copy(title = "😀".repeat(255)).validateForSave(opened).ok)
        assertEquals(listOf(TourValidationMsg.TitleTooLong), messages(opened.copy(title = "😀".repeat(256)), opened))
        assertEquals(
            listOf(TourValidationMsg.NotesTooLong, TourValidationMsg.ChooseTransportMode),
            messages(opened.copy(notes = "y".repeat(2049), transportMode = " "), opened),
        )
        assertTrue(opened.copy(transportMode = "ferry").validateForSave(opened).ok)
        assertEquals(listOf(TourValidationMsg.InvalidTransportMode), messages(opened.copy(transportMode = "hovercraft"), opened))
        // Clamping cuts on code points and never splits a surrogate pair.
        val clamped = TourDraft(shortDescription = "a" + "😀".repeat(200)).clampedForSave().shortDescription
        assertEquals("a" + "😀".repeat(159), clamped)
    }

    @Test
    fun clockTimesAndTripRangeOrder() {
        assertEquals("7:05", normalizeClockOrNull(" 07:05:30 "))
        assertNull(normalizeClockOrNull("24:00"))
        assertNull(normalizeClockOrNull("7:5"))
        val opened = TourDraft(startDate = "2026-05-01", endDate = "2026-05-03")
        val badTime = opened.copy(startTime = "9h").validateForSave(opened).errors.single()
        assertEquals(TourFieldId.TripStartTime to TourValidationMsg.StartTimeFormat, badTime.field to badTime.message)
        val badRange = opened.copy(endDate = "2026-04-30").validateForSave(opened).errors.single()
        assertEquals(TourFieldId.TripEndTime to TourValidationMsg.EndDateBeforeStart, badRange.field to badRange.message)
        // Leave time before arrival time only matters on one day (or with no end date).
        assertEquals(TripRangeProblem.EndTimeBeforeStart, tripRangeProblem("2026-05-01", "2026-05-01", "10:00", "9:30"))
        assertEquals(TripRangeProblem.EndTimeBeforeStart, tripRangeProblem("2026-05-01", "", "10:00", "09:59"))
        assertNull(tripRangeProblem("2026-05-01", "2026-05-02", "10:00", "9:30"))
        assertNull(tripRangeProblem("2026-05-01", "2026-05-01", "10:00", "bad"))
        // A stop set for the evening sorts before later evening clock times.
        assertTrue(arriveTimeSortMinutes("Evening") < arriveTimeSortMinutes("19:30"))
    }

    @Test
    fun transcriptFiltersDropNoiseButKeepShortAnswersAndNumbers() {
        val v = TranscriptionValidator
        assertEquals("", v.stripNonSpeechAnnotations(" (background noise) [music "))
        assertTrue(v.isGarbled("(background noise) [unintelligible]"))
        assertFalse(v.isGarbled("(noise)", fromSpeech = false))
        assertTrue(v.isGarbled("Thank you."))
        assertTrue(v.isGarbled("the the the"))
        assertTrue(v.isGarbled("?!..ok"))
        assertTrue(v.isGarbled("zq"))
        assertTrue(v.isGarbled("aaaa ab"))
        assertTrue(v.isGarbled("aaa"))
        assertFalse(v.isGarbled("Zoo"))
        assertFalse(v.isGarbled("ja"))
        assertFalse(v.isGarbled("23"))
        assertFalse(v.isGarbled("Where is the Colosseum?"))
        assertTrue(v.isNumericUtterance("1.5 km"))
        assertFalse(v.isNumericUtterance("we arrive on the 3rd of June at the main station"))
        // After a silence stop a single ordinary word is too weak; short answers and numbers are not.
        assertTrue(v.isTooWeakAfterSilenceStop("hello"))
        assertFalse(v.isTooWeakAfterSilenceStop("¿Por qué?"))
        assertFalse(v.isTooWeakAfterSilenceStop("2h ago"))
        assertFalse(v.isTooWeakAfterSilenceStop("tell me more"))
    }

    @Test
    fun chapterMarkersFollowClipDurationsElseTextShare() {
        assertTrue(AudioChapterTiming.parseStoredIfPresent(null).isEmpty())
        assertTrue(AudioChapterTiming.parseStored("{not json").isEmpty())
        val stored = """[{"title":" ","text":"${"a".repeat(100)}","voice":"x"},{"title":"Forum","text":"${"b".repeat(300)}"}]"""
        assertEquals(
            listOf(AudioChapter("Part 1", 0L), AudioChapter("Forum", 2000L)),
            AudioChapterTiming.markersFromJson(stored, 8000L),
        )
        assertTrue(AudioChapterTiming.markersFromJson(stored, 0L).isEmpty())
        // Clip lengths plus the natural-delay gap after each clip but the last (level 2: vocal on even gaps).
        val chapters = listOf("A", "B", "C").map { AudioChapterDto(it, "") }
        val starts = AudioChapterTiming.markersFromClipDurations(chapters, listOf(5000L, 3000L, 4000L, 9000L)) {
            NaturalDelayPlanner.estimatedGapMs(it, 2)
        }.map { it.startMs }
        assertEquals(listOf(0L, 6700L, 10700L), starts)
        assertEquals(listOf(0L, 1000L, 3200L, 3200L), listOf(0, 1, 4, 9).map { NaturalDelayPlanner.estimatedGapMs(1, it) })
    }

    @Test
    fun stopProgressKeepsLocalMovesUnlessTheServerIsNewerOrLost() {
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { StopProgressMerge.placeKey(null, it) }
        assertEquals(StopProgressMerge.placeKey(0L, " A "), a)
        // A stop that keeps its server id is the same stop under a new name.
        assertEquals(StopProgressMerge.placeKey(7L, "Forum"), StopProgressMerge.placeKey(7L, "Roman Forum"))
        val keys = listOf(a, b, c)
        val local = listOf("VISITED", "CURRENT", "PLANNED")
        val behind = listOf("CURRENT", "PLANNED", "PLANNED")
        fun merge(remoteKeys: List<String> = keys, remote: List<String> = behind, localKeys: List<String> = keys, rev: Int = 0) =
            StopProgressMerge.resolveStatuses(localKeys, local, remoteKeys, remote, localRevision = 1, remoteRevision = rev)
        // The device walked on: its statuses stand, in the server's order, and new server stops keep theirs.
        assertEquals(local, merge())
        assertEquals(listOf("SKIPPED", "PLANNED", "CURRENT", "VISITED"), merge(listOf(d, c, b, a), listOf("SKIPPED", "PLANNED", "PLANNED", "CURRENT")))
        // A newer server revision, or a local current stop the server no longer has, gives the server's.
        assertEquals(behind, merge(rev = 2))
        assertEquals(behind, merge(localKeys = listOf(a, d, c)))
        // When both already agree on visits and the current stop, the server's statuses are taken.
        val agreed = listOf("VISITED", "CURRENT", "SKIPPED")
        assertEquals(agreed, merge(remote = agreed))
    }
}
