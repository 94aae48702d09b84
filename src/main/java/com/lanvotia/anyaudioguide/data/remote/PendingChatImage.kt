package com.lanvotia.anyaudioguide.data.remote

/**
 * Chat image registration awaiting its turn: pairs a turn id with a media id.
 */
internal data class PendingChatImage(val turnId: Long, val mediaId: Long)
