package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.common.PlaceMentionUi
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class InterviewRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
) {
    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    /**
     * Each submit gets a generation number. The "IfCurrent" helpers and ensureSubmitActive do
     * nothing or stop once a newer submit has changed it.
     */
    private val submitGeneration = AtomicInteger(0)

    @Volatile
    private var pendingUserAudio: PendingUserAudio? = null

    @Volatile
    private var activeTurnEphemeralId: Long = 0L

    /**
     * Ids continue past the highest one shown. The floor of 1 keeps new ids positive when only
     * negative placeholder rows exist: [3, -5] gives 4, [-5] gives 1, and an empty list gives 1.
     */
    private fun nextMessageId(): Long {
        val maxId = _messages.value.maxOfOrNull { it.id } ?: 0L
        return (maxId + 1L).coerceAtLeast(1L)
    }

    private fun showSendingPlaceholder(text: String, imagePath: String? = null) {
        val stage = TurnUserDeliveryStatus.onPipelineStart(
            hasImage = imagePath != null,
            hasAudio = false,
        )
        upsertEphemeral(
            ChatMessageItem(
                id = activeTurnEphemeralId,
                role = "user",
                text = text,
                imagePath = imagePath,
                userDeliveryStatus = userDeliveryCopy(stage),
                userDeliveryStage = stage,
            ),
        )
        log.ui("interview_sending_placeholder", "len=${text.length}")
    }

    private fun showUnderstandingPlaceholder(audioPath: String?) {
        upsertEphemeral(
            ChatMessageItem(
                id = activeTurnEphemeralId,
                role = "user",
                text = context.getString(R.string.msg_voice_message),
                audioPath = audioPath,
                userDeliveryStatus = userDeliveryCopy(TurnUserDeliveryStage.SPEECH_TO_TEXT),
                userDeliveryStage = TurnUserDeliveryStage.SPEECH_TO_TEXT,
            ),
        )
        log.ui("interview_understanding_placeholder", "audio=${audioPath != null}")
    }

    fun showPendingUserTurn(
        ephemeralId: Long,
        text: String,
        imagePath: String? = null,
        audioPath: String? = null,
    ) {
        upsertEphemeral(
            ChatMessageItem(
                id = ephemeralId,
                role = "user",
                text = text,
                audioPath = audioPath,
                imagePath = imagePath,
                userDeliveryStatus = userDeliveryCopy(TurnUserDeliveryStage.QUEUED),
                userDeliveryStage = TurnUserDeliveryStage.QUEUED,
            ),
        )
        log.ui("interview_turn_pending", "id=$ephemeralId len=${text.length}")
    }

    private fun userDeliveryCopy(stage: TurnUserDeliveryStage): String =
        when (stage) {
            TurnUserDeliveryStage.QUEUED -> context.getString(R.string.msg_queued)
            TurnUserDeliveryStage.UPLOADING -> context.getString(R.string.msg_uploading)
            TurnUserDeliveryStage.SPEECH_TO_TEXT -> context.getString(R.string.msg_speech_to_text)
            TurnUserDeliveryStage.PREPARING -> context.getString(R.string.msg_preparing)
            TurnUserDeliveryStage.WAITING_FOR_ANSWER -> context.getString(R.string.msg_waiting_for_answer)
        }

    /**
     * Only the row whose id matches activeTurnEphemeralId changes. If no row matches, every item
     * stays the same.
     */
    private fun patchActiveUserDelivery(stage: TurnUserDeliveryStage) {
        val status = userDeliveryCopy(stage)
        _messages.value =
            _messages.value.map { item ->
                if (item.id == activeTurnEphemeralId) {
                    TurnUserDeliveryStatus.withStage(item, stage, status)
                } else {
                    item
                }
            }
    }

    private fun fillUnderstandingPlaceholder(text: String) {
        val trimmed = text.trim()
        // An empty or blank transcript leaves the row at the speech-to-text stage with its
        // voice-message label.
        if (trimmed.isEmpty()) return
        val preparingStatus = userDeliveryCopy(TurnUserDeliveryStage.PREPARING)
        _messages.value =
            _messages.value.map { item ->
                if (item.id == activeTurnEphemeralId) {
                    item.copy(
                        text = trimmed,
                        userDeliveryStatus = preparingStatus,
                        userDeliveryStage = TurnUserDeliveryStage.PREPARING,
                    )
                } else {
                    item
                }
            }
    }

    private fun fillPreparingPlaceholder(
        userText: String,
        audioPath: String?,
        placeMentions: List<PlaceMentionUi> = emptyList(),
    ) {
        Triple(userText, audioPath, placeMentions)
        _messages.value = _messages.value.filter { it.id != -5L }
    }

    private fun clearPreparingPlaceholderIfCurrent(gen: Int) {
        if (submitGeneration.get() != gen) return
        val before = _messages.value
        val after = before.filterNot { it.id == -5L }
        // The list is only replaced when a row was actually removed.
        if (after.size != before.size) {
            _messages.value = after
        }
    }

    fun clearPendingUserTurn(ephemeralId: Long) {
        val before = _messages.value
        val after = before.filterNot { it.id == ephemeralId }
        if (after.size != before.size) {
            _messages.value = after
        }
    }

    /**
     * Any row with the same id is removed before the new one is appended. This stops duplicates,
     * and the updated row moves to the end of the list.
     */
    private fun upsertEphemeral(item: ChatMessageItem) {
        val without = _messages.value.filterNot { it.id == item.id }
        _messages.value = without + item
    }

    // -5 is the id of the preparing-answer placeholder row
    private fun isEphemeralRow(id: Long): Boolean =
        id == -5L || GuideTurnQueue.isSendingPlaceholderId(id)

    private fun clearEphemeralPlaceholders() {
        val before = _messages.value
        // This removes the active turn's placeholder and the preparing-answer row together.
        val after = before.filterNot { it.id == activeTurnEphemeralId || it.id == -5L }
        if (after.size != before.size) {
            _messages.value = after
        }
    }

    private fun clearEphemeralPlaceholdersIfCurrent(gen: Int) {
        if (submitGeneration.get() != gen) return
        clearEphemeralPlaceholders()
    }

    private fun promoteUserPlaceholder(
        text: String,
        audioPath: String?,
        imagePath: String? = null,
    ) {
        // The id is taken before the placeholders are removed, so it is also based on their ids.
        val id = nextMessageId()
        // Audio is kept as pending only when the file is still on disk. Its text is trimmed, but
        // the chat row keeps the text exactly as given.
        if (audioPath != null && File(audioPath).exists()) {
            pendingUserAudio =
                PendingUserAudio(
                    text = text.trim(),
                    audioPath = audioPath,
                    savedAtMs = System.currentTimeMillis(),
                )
        }
        // The duration is read from the path even when the audio was not kept as pending.
        val durationMs = audioPath?.let(AudioFileDuration::durationMs)
        val item =
            ChatMessageItem(
                id = id,
                role = "user",
                text = text,
                audioPath = audioPath,
                audioDurationMs = durationMs,
                imagePath = imagePath,
                userDeliveryStatus = userDeliveryCopy(TurnUserDeliveryStage.WAITING_FOR_ANSWER),
                userDeliveryStage = TurnUserDeliveryStage.WAITING_FOR_ANSWER,
            )
        // The active placeholder and the -5 row are removed in the same assignment that adds the
        // real row, so both never show at once.
        val withoutEphemeral =
            _messages.value.filterNot {
                it.id == activeTurnEphemeralId ||
                    it.id == -5L
            }
        _messages.value = withoutEphemeral + item
    }

    private fun ensureSubmitActive(gen: Int) {
        if (submitGeneration.get() != gen) {
            // On the JVM this is the same type coroutines use for cancellation, so a replaced
            // submit ends as a cancellation, not as a failure.
            throw CancellationException("interview submit superseded")
        }
    }
}
