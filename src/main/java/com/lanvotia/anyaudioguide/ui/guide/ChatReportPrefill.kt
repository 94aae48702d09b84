/*
 * Builds the subject and prefilled body of a safety report for a chat message, using the
 * generated-assistant templates whenever ChatReportActions.isGeneratedAssistant holds and the
 * user-message templates otherwise.
 */
package com.lanvotia.anyaudioguide.ui.guide

import android.content.Context
import com.lanvotia.anyaudioguide.R

fun ChatMessageItem.reportHelpSubject(context: Context): String =
    if (ChatReportActions.isGeneratedAssistant(role)) {
        context.getString(R.string.user_safety_report_generated_subject)
    } else {
        context.getString(R.string.user_safety_report_message_subject, userSenderLabel(context))
    }

fun ChatMessageItem.reportHelpBody(context: Context, serverTripId: Long?): String {
    // Null or non-positive trip ids yield an empty fragment, so the template slot collapses.
    val tripBit =
        if (serverTripId != null && serverTripId > 0L) {
            context.getString(R.string.user_safety_report_trip_bit, serverTripId)
        } else {
            ""
        }
    // A null media id counts as 0, so only a non-blank local path or positive server media id
    // marks a photo.
    val hasPhoto = !imagePath.isNullOrBlank() || (serverMediaId ?: 0L) > 0L
    val excerpt = ChatReportActions.excerpt(
        text = text,
        fullGuideText = fullGuideText,
        hasPhoto = hasPhoto,
        photoLabel = context.getString(R.string.nav_report_photo_attached),
        emptyLabel = context.getString(R.string.nav_report_empty_message),
    )
    // A positive server id wins; e.g. serverMessageId 0 with id 42 reports "42".
    val reportedId = (serverMessageId?.takeIf { it > 0L } ?: id).toString()
    return if (ChatReportActions.isGeneratedAssistant(role)) {
        context.getString(
            R.string.user_safety_report_generated_body_prefill,
            tripBit,
            reportedId,
            excerpt,
        )
    } else {
        // Null or non-positive sender ids fall back to the localized unknown label.
        val reportedUserId = serverUserId?.takeIf { it > 0L }?.toString()
            ?: context.getString(R.string.user_safety_report_user_id_unknown)
        context.getString(
            R.string.user_safety_report_message_body_prefill,
            userSenderLabel(context),
            reportedUserId,
            tripBit,
            reportedId,
            excerpt,
        )
    }
}
