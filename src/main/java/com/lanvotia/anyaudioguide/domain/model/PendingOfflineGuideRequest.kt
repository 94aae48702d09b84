/*
 * Models a queued guide request as one of four payload shapes (audio, image, image with audio, or
 * text), each tied to a trip and optionally a stop. Code can read tripId and stopId from the
 * sealed base without knowing the shape, and a when over the subtypes can be exhaustive.
 */
package com.lanvotia.anyaudioguide.domain.model

import java.io.File

sealed class PendingOfflineGuideRequest {
    abstract val tripId: Long
    abstract val stopId: Long?

    data class Audio(
        override val tripId: Long,
        override val stopId: Long?,
        val audioFile: File,
        val afterSilenceStop: Boolean = false,
        val requireWakePhrase: Boolean = false,
    ) : PendingOfflineGuideRequest()

    data class Image(
        override val tripId: Long,
        override val stopId: Long?,
        val imageFile: File
    ) : PendingOfflineGuideRequest()

    /** An image file together with an audio file. */
    data class ImageAndAudio(
        override val tripId: Long,
        override val stopId: Long?,
        val imageFile: File,
        val audioFile: File,
        val afterSilenceStop: Boolean = false,
        val requireWakePhrase: Boolean = false,
    ) : PendingOfflineGuideRequest()

    /**
     * Text is the only shape whose image is optional; null means the text goes alone.
     */
    data class Text(
        override val tripId: Long,
        override val stopId: Long?,
        val text: String,
        val imageFile: File? = null
    ) : PendingOfflineGuideRequest()
}
