/*
 * Holds one turn of a trip's conversation as an immutable record, pairing its text and local media
 * paths with optional server identifiers.
 */
package com.lanvotia.anyaudioguide.data.local.entity

/**
 * Place mentions default to an empty JSON array, while audio chapters stay null unless set.
 */
data class ConversationTurnEntity(
    val id: Long = 0,
    val tripId: Long,
    val stopId: Long? = null,
    val role: String,
    val text: String,
    val isAbbreviated: Boolean = false,
    val audioPath: String? = null,
    val imagePath: String? = null,
    val createdAt: Long,
    val serverMessageId: Long? = null,
    val serverMediaId: Long? = null,
    val serverUserId: Long? = null,
    val senderDisplayName: String? = null,
    val placeMentionsJson: String = "[]",
    val hasServerAudioClips: Boolean = false,
    val serverAudioDurationMs: Long = 0L,
    val audioChaptersJson: String? = null,
)
