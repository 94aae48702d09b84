package com.lanvotia.anyaudioguide.domain.pipeline

import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem

/**
 * Resolves the delivery stage shown on the user's turn bubble: submit/pipeline signals stamp the
 * in-flight bubble, and [decorate] rewrites committed user rows so the waiting label disappears
 * once a real assistant reply follows the turn.
 */
object TurnUserDeliveryStatus {

    /**
     * The label for a turn the user just submitted. [queueBehind] means the turn joined the queue
     * behind another turn; otherwise the stage comes from [onPipelineStart].
     *
     * For [guestSelfPost] only photo turns get an "Uploading" stage; otherwise null.
     */
    fun onSubmit(
        queueBehind: Boolean,
        hasPhotoUpload: Boolean,
        hasAudioStt: Boolean,
        guestSelfPost: Boolean = false,
    ): TurnUserDeliveryStage? {
        // Checked before queueBehind, so a queued guest photo turn shows UPLOADING, not QUEUED.
        if (guestSelfPost) {
            return if (hasPhotoUpload) TurnUserDeliveryStage.UPLOADING else null
        }
        if (queueBehind) return TurnUserDeliveryStage.QUEUED
        return onPipelineStart(hasPhotoUpload = hasPhotoUpload, hasAudioStt = hasAudioStt)
    }

    /** The turn moved from the queue onto the pipeline. */
    fun onPipelineStart(hasPhotoUpload: Boolean, hasAudioStt: Boolean): TurnUserDeliveryStage =
        when {
            // Audio wins because transcription runs before the upload. Audio plus photo goes
            // SPEECH_TO_TEXT, then UPLOADING via afterSpeechToText, then PREPARING.
            hasAudioStt -> TurnUserDeliveryStage.SPEECH_TO_TEXT
            hasPhotoUpload -> TurnUserDeliveryStage.UPLOADING
            else -> TurnUserDeliveryStage.PREPARING
        }

    /** Device STT finished; the upload (if any) now starts. */
    fun afterSpeechToText(hasPhotoUpload: Boolean): TurnUserDeliveryStage =
        if (hasPhotoUpload) TurnUserDeliveryStage.UPLOADING else TurnUserDeliveryStage.PREPARING

    /** The photo is uploaded. */
    fun afterPhotoUpload(): TurnUserDeliveryStage = TurnUserDeliveryStage.PREPARING

    /** The user message was posted: waiting for the answer, or null for a guest self-post. */
    fun afterUserPosted(guestSelfPost: Boolean): TurnUserDeliveryStage? =
        if (guestSelfPost) null else TurnUserDeliveryStage.WAITING_FOR_ANSWER

    /** Only the user's own turns carry the delivery footer. */
    fun shouldShowFooter(isFromSelf: Boolean, isUserRole: Boolean): Boolean =
        isFromSelf && isUserRole

    /** True when [text] starts with one of the non-blank [preparingPulseTitles], ignoring case. */
    fun isAssistantPulse(text: String, preparingPulseTitles: Collection<String>): Boolean {
        // Whitespace-only text is never a pulse.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        return preparingPulseTitles.any { title ->
            val needle = title.trim()
            // Blank titles are skipped; otherwise every text would match.
            needle.isNotEmpty() && trimmed.startsWith(needle, ignoreCase = true)
        }
    }

    /**
     * Rewrites committed user rows: rows from others lose their stage; the user's own committed
     * rows (positive ids) show [waitingCopy] while the host awaits the assistant and no real
     * assistant reply follows, and lose their stage otherwise. Other rows are left as they are.
     */
    fun decorate(
        messages: List<ChatMessageItem>,
        waitingCopy: String,
        preparingPulseTitles: Collection<String>,
        hostAwaitingAssistant: Boolean,
    ): List<ChatMessageItem> =
        messages.mapIndexed { index, message ->
            when {
                !message.role.equals("user", ignoreCase = true) -> message
                // Other participants' user rows always lose their stage.
                !message.isFromSelf -> withStage(message, null, null)
                // Non-positive ids keep whatever stage they have; transitionEphemeral advances
                // those.
                message.id <= 0L -> message
                // Example: [own user row, pulse] while awaiting shows waitingCopy; once a real
                // reply follows, the label is cleared.
                !hostAwaitingAssistant || hasRealAssistantAfter(index, messages, preparingPulseTitles) ->
                    withStage(message, null, null)
                else -> withStage(message, TurnUserDeliveryStage.WAITING_FOR_ANSWER, waitingCopy)
            }
        }

    /**
     * Stage and copy are always set together, and null clears both.
     */
    fun withStage(
        message: ChatMessageItem,
        stage: TurnUserDeliveryStage?,
        copy: String?,
    ): ChatMessageItem =
        message.copy(deliveryStatus = copy, deliveryStage = stage)

    /** Returns [messages] with one ephemeral turn's stage/copy advanced (no-op when [ephemeralId] is absent). */
    fun transitionEphemeral(
        messages: List<ChatMessageItem>,
        ephemeralId: Long,
        stage: TurnUserDeliveryStage?,
        copy: String?,
        text: String? = null,
    ): List<ChatMessageItem> =
        messages.map { message ->
            if (message.id != ephemeralId) {
                message
            } else {
                // A null text keeps the current text, but stage and copy are always overwritten,
                // so null clears them.
                message.copy(
                    text = text ?: message.text,
                    deliveryStatus = copy,
                    deliveryStage = stage,
                )
            }
        }

    /** True when a non-user row after [userIndex] is not an assistant pulse. */
    private fun hasRealAssistantAfter(
        userIndex: Int,
        messages: List<ChatMessageItem>,
        preparingPulseTitles: Collection<String>,
    ): Boolean {
        // Scans to the end, not just the next row. In [user, pulse, user, reply], the first user
        // row also counts as answered.
        for (i in userIndex + 1 until messages.size) {
            val row = messages[i]
            // Pulse rows are not replies, so the waiting label stays while a pulse shows.
            if (!row.role.equals("user", ignoreCase = true) && !isAssistantPulse(row.text, preparingPulseTitles)) {
                return true
            }
        }
        return false
    }
}
