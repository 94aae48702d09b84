/*
 * Builds localized duration and silence-timing text from resources. Plural helpers pass the count
 * both to pick the plural form and to fill the placeholder, so the shown number matches its
 * wording. Hands-free variants instead show a lower and upper bound from
 * HandsFreeSilenceTiming.displayRangeSec in plain strings. Composite messages reuse seconds and
 * minutes to fill their slots with already-pluralized phrases.
 */
package com.lanvotia.anyaudioguide.i18n

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.HandsFreeSilenceTiming

object DurationCopy {
    /**
     * count selects the plural category and also fills the placeholder, e.g. in English 1 picks
     * the singular form showing 1.
     */
    fun seconds(context: Context, count: Int): String =
        context.resources.getQuantityString(R.plurals.duration_seconds, count, count)

    fun minutes(context: Context, count: Int): String =
        context.resources.getQuantityString(R.plurals.duration_minutes, count, count)

    fun silenceHandsFree(context: Context, seconds: Int): String {
        // The shown pair comes from displayRangeSec, not the raw seconds, and fills two number
        // slots.
        val (lower, upper) = HandsFreeSilenceTiming.displayRangeSec(seconds)
        return context.getString(R.string.interview_silence_hands_free_range, lower, upper)
    }

    /** Tap-mode ending hint (fixed silence window, not the hands-free range). */
    fun silenceTapStop(context: Context, seconds: Int): String =
        context.resources.getQuantityString(R.plurals.interview_silence_tap_stop, seconds, seconds)

    /**
     * Same plural pattern as silenceTapStop on a different resource; silenceHintHandsFree is its
     * range counterpart.
     */
    fun silenceHint(context: Context, seconds: Int): String =
        context.resources.getQuantityString(R.plurals.interview_silence_hint, seconds, seconds)

    fun silenceHintHandsFree(context: Context, seconds: Int): String {
        val (lower, upper) = HandsFreeSilenceTiming.displayRangeSec(seconds)
        return context.getString(R.string.interview_silence_hint_hands_free_range, lower, upper)
    }

    fun recordingMaxDuration(context: Context, minutes: Int): String =
        context.resources.getQuantityString(R.plurals.msg_recording_max_duration, minutes, minutes)

    fun interviewMaxTimeAlmost(context: Context, minutes: Int): String =
        context.resources.getQuantityString(R.plurals.interview_max_time_almost, minutes, minutes)

    /**
     * The minutes count is first turned into a plural phrase, which then fills the note's single
     * slot.
     */
    fun accountReauthNote(context: Context, minutes: Int): String =
        context.getString(R.string.account_reauth_note, minutes(context, minutes))

    /**
     * Both slots receive finished plural phrases, so the template needs no plural handling of its
     * own.
     */
    fun guideRecordingDetail(context: Context, silenceSec: Int, maxMinutes: Int): String =
        context.getString(
            R.string.guide_status_recording_detail,
            seconds(context, silenceSec),
            minutes(context, maxMinutes),
        )

    /**
     * Silence fills two raw number slots here while the maximum still arrives as a pluralized
     * minutes phrase.
     */
    fun guideRecordingDetailHandsFree(context: Context, silenceSec: Int, maxMinutes: Int): String {
        val (lower, upper) = HandsFreeSilenceTiming.displayRangeSec(silenceSec)
        return context.getString(
            R.string.guide_status_recording_detail_hands_free,
            lower,
            upper,
            minutes(context, maxMinutes),
        )
    }

    /**
     * Shows the same derived range as the other hands-free helpers, in the settings wording.
     */
    fun settingsHandsFreeSilenceValue(context: Context, silenceSec: Int): String {
        val (lower, upper) = HandsFreeSilenceTiming.displayRangeSec(silenceSec)
        return context.getString(R.string.settings_hands_free_silence_value, lower, upper)
    }
}
