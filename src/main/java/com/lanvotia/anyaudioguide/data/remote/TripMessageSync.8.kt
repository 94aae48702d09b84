package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class TripMessageSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val conversationTurnDao: ConversationTurnDao,
    private val json: Json,
) {

    private val upsertMutex = Mutex()
    private val pendingChatImages = mutableListOf<PendingChatImage>()
    private val pendingImagesMutex = Mutex()

    private suspend fun upsertServerMessage(
        localTripId: Long,
        msg: ServerMessageDto,
        preferredImagePath: String?,
        preferredAudioPath: String?,
        deferRemoteImages: Boolean,
    ): Long {
        // Serializes the find-then-insert so two concurrent syncs of the same message cannot both
        // miss the lookup and insert twice.
        return upsertMutex.withLock {
            val existing = conversationTurnDao.findByServerMessageId(localTripId, msg.id)
            val localImg = existing?.imagePath?.takeIf { it.isNotBlank() && File(it).exists() }
            val candidateImg = preferredImagePath?.takeIf { File(it).exists() }
            // Image priority: an existing local file, then the preferred path, then a download by
            // media id unless downloads are deferred.
            val resolvedImg = when {
                localImg != null -> localImg
                candidateImg != null -> candidateImg
                deferRemoteImages -> null
                msg.media_id != null -> resolveImageMediaFile(msg.media_id)?.absolutePath
                else -> null
            }
            val localAudio = existing?.audioPath?.takeIf { it.isNotBlank() && File(it).exists() }
            // For audio the preferred path wins over the stored file, the opposite of the image
            // order.
            val resolvedAudio = preferredAudioPath?.takeIf { File(it).exists() } ?: localAudio

            // A null clip list keeps the stored flag. A present list, even an empty one, is
            // re-evaluated.
            val hasClips = if (msg.audio_clips != null) {
                msg.hasDownloadableAudioClips()
            } else {
                existing?.hasServerAudioClips ?: false
            }
            // A server duration of 0 or less counts as unknown and falls back to the stored value,
            // then to 0.
            val serverDuration = msg.knownAudioDurationMs().takeIf { it > 0L }
                ?: existing?.serverAudioDurationMs
                ?: 0L
            val resolvedChaptersJson = when {
                msg.audio_chapters != null -> json.encodeToString(msg.audio_chapters)
                existing != null -> existing.audioChaptersJson
                else -> null
            }
            val createdAt = parseCreatedAt(msg.created_at)
            val senderUserId = messageAuthorUserId(msg, existing)

            val turnId = if (existing != null) {
            // An abbreviated assistant turn that already has local audio keeps its text and
            // abbreviated flag when the server copy is not abbreviated.
            val keepFullDisplay =
                existing.isAbbreviated &&
                    existing.role == "assistant" &&
                    !resolvedAudio.isNullOrBlank() &&
                    !msg.is_abbreviated
            conversationTurnDao.updateTurnContent(
                id = existing.id,
                role = msg.role,
                text = if (keepFullDisplay) existing.text else msg.text,
                isAbbreviated = keepFullDisplay || msg.is_abbreviated,
                audioPath = resolvedAudio,
                imagePath = resolvedImg ?: existing.imagePath,
                serverMediaId = msg.media_id,
                senderUserId = senderUserId,
                senderDisplayName = msg.display_name?.takeIf { it.isNotBlank() }
                    ?: existing.senderDisplayName,
                placesJson = "[]",
                hasServerAudioClips = hasClips,
                serverAudioDurationMs = serverDuration,
                audioChaptersJson = resolvedChaptersJson,
                createdAt = createdAt,
            )
            existing.id
        } else {
            conversationTurnDao.insert(
                ConversationTurnEntity(
                    tripId = localTripId,
                    role = msg.role,
                    text = msg.text,
                    isAbbreviated = msg.is_abbreviated,
                    audioPath = resolvedAudio,
                    imagePath = resolvedImg,
                    createdAt = createdAt,
                    serverMessageId = msg.id,
                    serverMediaId = msg.media_id,
                    senderUserId = senderUserId,
                    senderDisplayName = msg.display_name?.takeIf { it.isNotBlank() },
                    placesJson = "[]",
                    hasServerAudioClips = hasClips,
                    serverAudioDurationMs = serverDuration,
                    audioChaptersJson = resolvedChaptersJson,
                ),
            )
        }
        // Runs inside the same lock as the lookup, so exactly one row per server message id
        // remains for this trip, and it is the row just updated or inserted.
        conversationTurnDao.deleteOtherByServerMessageId(localTripId, msg.id, keepId = turnId)
        msg.place_mentions?.let { replacePlaceMentionsForMessage(localTripId, msg.id, it) }
        tripRepository.touchTripActivity(localTripId, createdAt)
        // Guide data is taken only from assistant messages outside the interview channel.
        if (msg.role == "assistant" && msg.channel != "interview") {
            upsertGuideFromAssistantMessage(localTripId, turnId, msg)
        }
        // Remote image download was deferred and no local file is known: queue it for later.
        val mediaId = msg.media_id
        if (deferRemoteImages && mediaId != null && mediaId > 0L &&
            resolvedImg.isNullOrBlank() && localImg == null && candidateImg == null
        ) {
            // The pending list has its own lock, separate from the upsert lock.
            pendingImagesMutex.withLock {
                pendingChatImages.add(PendingChatImage(turnId, mediaId))
            }
        }
            turnId
        }
    }

    companion object
}
