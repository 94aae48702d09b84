package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import com.lanvotia.anyaudioguide.domain.model.GuideType
import com.lanvotia.anyaudioguide.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Singleton
class TripMessageSync @Inject constructor(
    private val conversationTurnDao: ConversationTurnDao,
    private val guideDao: GuideDao,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val json: Json,
    private val log: AppLogger,
) {

  // Stores the guide created or updated from an assistant message and relinks its restored audio.
  private suspend fun upsertGuideFromAssistantMessage(
      localTripId: Long,
      assistantTurnId: Long,
      msg: ServerMessageDto,
  ) {
    // A message with none of these fields is plain chat, so no guide row is created or touched.
    val hasGuidePayload =
        !msg.request_summary.isNullOrBlank() ||
            !msg.guide_type.isNullOrBlank() ||
            !msg.audio_chapters.isNullOrEmpty() ||
            !msg.follow_up_prompts.isNullOrEmpty()
    if (!hasGuidePayload) return
    val chaptersJson =
        json.encodeToString(
            ListSerializer(AudioChapterDto.serializer()),
            msg.audio_chapters ?: emptyList(),
        )
    // Drops blank prompts after trimming and keeps at most 7.
    val followUps = (msg.follow_up_prompts ?: emptyList())
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .take(7)
    val followUpsJson =
        json.encodeToString(ListSerializer(String.serializer()), followUps)
    val guideType = GuideType.fromApiValue(msg.guide_type.orEmpty()).name
    val summary = msg.request_summary.orEmpty()
    val responseText = msg.text
    val existing = guideDao.getByServerMessageId(localTripId, msg.id)
    if (existing == null) {
      // Reverses the 40 fetched turns, stops at the assistant turn, and takes the last user turn
      // before it. If no user turn is found, this stays null.
      val previousUserTurnId =
          conversationTurnDao
              .getRecentByTripId(localTripId, 40)
              .asReversed()
              .takeWhile { it.id != assistantTurnId }
              .lastOrNull { it.role == "user" }
              ?.id
      val guideId =
          guideDao.insert(
              GuideEntity(
                  tripId = localTripId,
                  previousUserTurnId = previousUserTurnId,
                  serverMessageId = msg.id,
                  guideType = guideType,
                  requestSummary = summary,
                  responseText = responseText,
                  audioChaptersJson = chaptersJson,
                  followUpPromptsJson = followUpsJson,
                  createdAt = parseCreatedAt(msg.created_at),
              ),
          )
      // Keeps only the row just inserted for this server message, so repeated syncs leave one
      // guide per message.
      guideDao.deleteOtherByServerMessageId(localTripId, msg.id, guideId)
      log.db("guide_created_from_message", "guideId=$guideId serverMessageId=${msg.id}")
      // Runs after the insert so the restored audio has a guide row to attach to.
      localAccountCacheCleaner.relinkRestoredAudio(
          tripId = localTripId,
          serverMessageId = msg.id,
          audioChapterTitles = msg.audio_chapters.orEmpty().map { it.title },
      )
    } else {
      // Blank summary or text keeps the stored value. A null list keeps the stored JSON, but an
      // empty list overwrites it. The guide type is always replaced.
      guideDao.updateGuideContent(
          id = existing.id,
          guideType = guideType,
          requestSummary = if (summary.isBlank()) existing.requestSummary else summary,
          responseText = if (responseText.isBlank()) existing.responseText else responseText,
          audioChaptersJson =
              if (msg.audio_chapters != null) chaptersJson else existing.audioChaptersJson,
          followUpPromptsJson =
              if (msg.follow_up_prompts != null) followUpsJson else existing.followUpPromptsJson,
      )
      // Collapses any duplicate rows for this message onto the existing one.
      guideDao.deleteOtherByServerMessageId(localTripId, msg.id, existing.id)
      log.db("guide_upsert_meta", "guideId=${existing.id} serverMessageId=${msg.id}")
      localAccountCacheCleaner.relinkRestoredAudio(
          tripId = localTripId,
          serverMessageId = msg.id,
          audioChapterTitles = msg.audio_chapters.orEmpty().map { it.title },
      )
    }
  }

  companion object
}
