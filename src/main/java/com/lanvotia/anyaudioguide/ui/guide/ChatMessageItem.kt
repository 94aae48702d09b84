/*
 * Holds one chat bubble's local and server-side data, from text and attachments to delivery state
 * and place mentions. The defaults describe a message authored on this device, created now, with
 * no audio, image or server ids yet.
 */
package com.lanvotia.anyaudioguide.ui.guide

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.AudioChapter
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.ui.common.PlaceMentionUi
import java.io.File

data class ChatMessageItem(
    val id: Long = 0L,
    val role: String,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val audioPath: String? = null,
    val durationMs: Long? = null,
    val fullGuideText: String? = null,
    val imagePath: String? = null,
    val serverMediaId: Long? = null,
    /** Server-side message id. */
    val serverMessageId: Long? = null,
    val audioChapters: List<AudioChapter> = emptyList(),
    val serverUserId: Long? = null,
    val senderDisplayName: String? = null,
    val isFromSelf: Boolean = true,
    /** Server delivery state for authored messages. */
    val deliveryStatus: String? = null,
    val deliveryStage: TurnUserDeliveryStage? = null,
    val placeMentions: List<PlaceMentionUi> = emptyList(),
    val hasServerAudioClips: Boolean = false,
    val plannedAudioClipCount: Int = 0,
) {
    /**
     * Requires the file to still exist on disk, so a stored path alone is not enough; each read
     * checks the filesystem.
     */
    val hasPlayableAudio: Boolean
        get() = !audioPath.isNullOrBlank() && File(audioPath).exists()

    /** Display name for a user bubble; falls back to the guest label when no name is known. */
    fun userSenderLabel(context: Context): String {
        // Own messages always use the "you" label, whatever the sender name.
        if (isFromSelf) return context.getString(R.string.chat_label_you)
        // Trimmed first, so a whitespace-only name gets the guest label.
        val raw = senderDisplayName?.trim().orEmpty()
        if (raw.isBlank()) return context.getString(R.string.presence_guest)
        return PresenceLabels.displayName(raw, context.getString(R.string.presence_guest))
    }
}
