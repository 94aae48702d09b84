/*
 * Records one guide for a trip: a request summary, its response text and audio details.
 */
package com.lanvotia.anyaudioguide.data.local.entity

/**
 * A guide may link to a stop, conversation turn or server message; chapters and prompts default to
 * empty JSON arrays.
 */
data class GuideEntity(
    val id: Long = 0,
    val tripId: Long,
    val stopId: Long? = null,
    val conversationTurnId: Long? = null,
    val serverMessageId: Long? = null,
    val guideType: String,
    val requestSummary: String,
    val responseText: String,
    val audioChaptersJson: String = "[]",
    val followUpPromptsJson: String = "[]",
    val audioPath: String? = null,
    val durationMs: Long? = null,
    val createdAt: Long,
)
