package com.lanvotia.anyaudioguide.ui.guide

import java.io.File

/**
 * Picks how to render a forwarded quote. A non-empty local image file wins; otherwise
 * the server media [Resolved.mediaId] is used when it is positive. Both are null when
 * neither exists, so the caller can fall back to a text-only quote card.
 */
object QuoteForward {
    data class Resolved(val imageFile: File?, val mediaId: Long?)

    fun resolve(quotedImagePath: String?, quotedServerMediaId: Long?): Resolved {
        /**
         * A blank path, a missing file or a zero-length file all count as no local image, so the
         * server media is used instead.
         */
        val localFile = quotedImagePath
            ?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?.takeIf { it.exists() && it.length() > 0 }
        return if (localFile != null) {
            Resolved(imageFile = localFile, mediaId = null)
        } else {
            // Zero or negative ids become null, which leaves a text-only card.
            Resolved(imageFile = null, mediaId = quotedServerMediaId?.takeIf { it > 0 })
        }
    }
}
