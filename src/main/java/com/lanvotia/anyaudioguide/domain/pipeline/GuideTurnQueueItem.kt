package com.lanvotia.anyaudioguide.domain.pipeline

import java.io.File
import java.util.UUID

/**
 * One user turn waiting in the [GuideTurnQueue].
 */
data class GuideTurnQueueItem(
    val ephemeralId: Long,
    val tripId: Long,
    val stopId: Long?,
    val text: String? = null,
    val audioFile: File? = null,
    val imageFile: File? = null,
    val mediaId: Long? = null,
    val imagePath: String? = null,
    val afterSilenceStop: Boolean = false,
    val requireWakePhrase: Boolean = false,
    val clientTurnId: String = UUID.randomUUID().toString(),
)
