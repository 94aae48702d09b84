package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceMentionDto
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripMessagesResponse
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideType
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.media.ImageStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.TextContent
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * One instance app-wide, so the mutexes and per-trip maps are shared by every caller.
 */
@Singleton
class TripMessageSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    internal val conversationTurnDao: ConversationTurnDao,
    private val conversationPlaceMentionDao: ConversationPlaceMentionDao,
    private val guideDao: GuideDao,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    internal val log: AppLogger,
) {
    companion object {
        private const val MIN_PULL_INTERVAL_MS = 15_000L

        private const val IMAGE_HYDRATE_CONCURRENCY = 3

        private const val PULL_THROTTLE_MS = 15_000L
    }

    /** Serializes page fetches. */
    private val pullMutex = Mutex()

    private val upsertMutex = Mutex()

    /**
     * Keyed by local trip id and held only in memory, so throttling starts fresh with each
     * process.
     */
    private val lastPullAtMs = ConcurrentHashMap<Long, Long>()

    private val lastPullAfter = ConcurrentHashMap<Long, Long>()

    /**
     * SupervisorJob keeps one failed image hydration from cancelling the others or the scope; work
     * runs on the IO dispatcher.
     */
    private val imageHydrateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A plain mutable list is not thread-safe, so touch it only while holding pendingImagesMutex.
     */
    private val pendingChatImages = mutableListOf<PendingChatImage>()

    private val pendingImagesMutex = Mutex()

    // Shared trips and trips without local messages load the latest page; otherwise only newer messages are pulled.
    suspend fun ensureSyncedOnOpen(
        localTripId: Long,
        limit: Int = 40,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> {
        tripSync.ensureServerTripId(localTripId)
        // An unknown trip yields an empty list and no request.
        val trip = tripRepository.getTrip(localTripId) ?: return emptyList()
        val localMessageCount = conversationTurnDao.countByTripId(localTripId)
        return if (trip.isShared || localMessageCount <= 0) {
            log.db(
                "messages_open_pull_latest",
                "localId=$localTripId count=$localMessageCount shared=${trip.isShared}",
            )
            // Remote images are deferred and flushed in the background after the page is stored,
            // so opening a trip does not wait on image downloads.
            pullLatest(
                localTripId = localTripId,
                limit = limit,
                deferRemoteImages = true,
                onProgress = onProgress,
            ).also { flushPendingChatImagesInBackground() }
        } else {
            log.db("messages_open_local_first", "localId=$localTripId count=$localMessageCount shared=false")
            pullIncremental(
                localTripId = localTripId,
                force = true,
                deferRemoteImages = true,
                onProgress = onProgress,
            ).also { flushPendingChatImagesInBackground() }
        }
    }

    /**
     * Sends only "limit=N", with no cursor.
     */
    private suspend fun pullLatest(
        localTripId: Long,
        limit: Int,
        deferRemoteImages: Boolean = false,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> = pullPage(
        localTripId = localTripId,
        query = "limit=$limit",
        deferRemoteImages = deferRemoteImages,
        onProgress = onProgress,
    )

    suspend fun pullBefore(
        localTripId: Long,
        beforeServerMessageId: Long,
        limit: Int,
    ): List<UpsertedServerMessage> {
        // A non-positive cursor yields an empty list without a request.
        if (beforeServerMessageId <= 0L) return emptyList()
        // For example, before=120 and limit=40 send the query "before=120&limit=40".
        return pullPage(
            localTripId = localTripId,
            query = "before=$beforeServerMessageId&limit=$limit",
        )
    }

    /**
     * Fetches one page of server messages for the trip, stores each one locally and then
     * refreshes the trip's place mentions and audio clip flags.
     */
    private suspend fun pullPage(
        localTripId: Long,
        query: String,
        deferRemoteImages: Boolean = false,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> = pullMutex.withLock {
        // An unknown local trip, or one without a server ID, returns an empty list and sends no
        // request.
        val trip = tripRepository.getTrip(localTripId) ?: return@withLock emptyList()
        val serverTripId = trip.serverTripId ?: return@withLock emptyList()
        val url = auth.apiRoot() + "v1/trips/$serverTripId/messages?$query"
        val resp = authorizedHttp.get(url)
        // Any status other than 200 returns an empty list and leaves local data untouched.
        if (resp.status != HttpStatusCode.OK) return@withLock emptyList()
        val body = resp.body<TripMessagesResponse>()
        val list = body.messages
        val total = list.size.coerceAtLeast(1)
        val applied = ArrayList<UpsertedServerMessage>(list.size)
        list.forEachIndexed { idx, m ->
            val mid = upsertServerMessage(localTripId, m, null, deferRemoteImages = deferRemoteImages)
            applied.add(UpsertedServerMessage(mid, m))
            // Progress counts from one after each stored message: (1, 3) through (3, 3) for a
            // three-message page.
            onProgress?.onProgress(idx + 1, total)
        }
        val mentions = body.place_mentions
        // Runs only after every message on the page has been stored.
        replacePlaceMentionsFromList(localTripId, mentions, list)
        reconcileServerAudioClipFlags(localTripId, body)
        applied
    }

    /** Cursor-based pull of messages newer than the newest stored server message id; serialized by [pullMutex]. */
    suspend fun pullIncremental(
        localTripId: Long,
        force: Boolean = false,
        deferRemoteImages: Boolean = false,
        onProgress: MessageSyncProgressListener? = null,
    ): List<UpsertedServerMessage> = pullMutex.withLock {
        val trip = tripRepository.getTrip(localTripId) ?: return emptyList()
        val serverTripId = trip.serverTripId ?: return emptyList()
        val after = conversationTurnDao.maxServerMessageId(localTripId)
        val now = System.currentTimeMillis()
        val lastAt = lastPullAtMs[localTripId] ?: 0L
        val lastAfter = lastPullAfter[localTripId]
        // Skips only when not forced, the cursor is unchanged and under 15 s have passed. For
        // example, a repeat call 10 s later with the same cursor returns nothing, while one 20 s
        // later fetches again.
        if (!force && lastAfter == after && (now - lastAt) < PULL_THROTTLE_MS) {
            log.db("messages_pull_skip", "localId=$localTripId after=$after ageMs=${now - lastAt}")
            return emptyList()
        }
        val url = "${auth.apiRoot()}v1/trips/$serverTripId/messages?after=$after&limit=200"
        val response = authorizedHttp.get(url)
        // Returns before the throttle state is written, so the next call retries at once.
        if (response.status != HttpStatusCode.OK) {
            return emptyList()
        }
        val body = response.body<TripMessagesResponse>()
        val upsertedMessages = mutableListOf<UpsertedServerMessage>()
        // Never zero, so listeners can safely divide by it.
        val total = body.messages.size.coerceAtLeast(1)
        // Holds the cursor sent in the request, and that is the value logged.
        val maxServerId = after
        body.messages.forEachIndexed { index, dto ->
            val localId = upsertServerMessage(
                localTripId,
                dto,
                null,
                deferRemoteImages = deferRemoteImages,
            )
            upsertedMessages.add(UpsertedServerMessage(localId, dto))
            onProgress?.onProgress(index + 1, total)
        }
        replacePlaceMentionsFromList(localTripId, body.place_mentions, body.messages)
        reconcileServerAudioClipFlags(localTripId, body)
        lastPullAtMs[localTripId] = now
        // Read after the upserts, so the next call is throttled only if nothing newer has been
        // stored since.
        lastPullAfter[localTripId] = conversationTurnDao.maxServerMessageId(localTripId) ?: 0L
        log.db("messages_pull", "localId=$localTripId count=${body.messages.size} after=$maxServerId")
        upsertedMessages
    }

    suspend fun clearTransientWsDiagnosticTurns(localTripId: Long) {
        conversationTurnDao.deleteTransientWsDiagnosticTurns(localTripId)
    }

    // Decodes a server message from a JSON element and stores it for the given trip.
    suspend fun upsertFromJsonElement(localTripId: Long, messageData: JsonElement): UpsertedServerMessage {
        // Decoding runs before the upsert, so a malformed element throws a serialization exception
        // and nothing is stored.
        val dto = json.decodeFromJsonElement(ServerMessageDto.serializer(), messageData)
        val id = upsertServerMessage(localTripId, dto, null)
        // The decoded DTO is returned with the id, so callers need not decode it again.
        return UpsertedServerMessage(id, dto)
    }

    /**
     * Append a user message to the server. Photo uploads first, then POST text and or mediaId.
     * Persists the message locally on success and returns its local id with the server dto.
     */
    suspend fun postUserMessage(
        localTripId: Long,
        text: String,
        imageFile: File?,
        mediaId: Long?,
    ): UpsertedServerMessage {
        val serverTripId = tripSync.ensureServerTripId(localTripId)
        val trimmedText = text.trim()
        // A missing or zero-length file counts as no image, so it is dropped here instead of
        // failing the upload.
        val file = imageFile?.takeIf { it.exists() && it.length() > 0 }
        // A mediaId of zero or below counts as absent, the same rule applied again when choosing
        // the media id.
        if (trimmedText.isEmpty() && file == null && (mediaId == null || mediaId <= 0L)) {
            throw IllegalArgumentException("text or image required")
        }
        val uploadedMediaId = file?.let { uploadImage(serverTripId, it) }
        // A failed upload stops before the POST, so the message is never sent without its photo.
        if (file != null && uploadedMediaId == null) {
            throw ApiException(null, "Couldn't upload photo")
        }
        // A freshly uploaded photo takes precedence over a passed-in mediaId.
        val effectiveMediaId = uploadedMediaId ?: mediaId?.takeIf { it > 0 }
        // A message without a caption is sent with a placeholder text.
        val bodyText = trimmedText.ifBlank { "Photo" }
        val body = json.encodeToString(
            AppendTripMessageBody.serializer(),
            AppendTripMessageBody(
                text = bodyText,
                media_id = effectiveMediaId,
            ),
        )
        val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverTripId/messages") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Both 201 and 200 count as success. Error bodies are cut to 200 characters.
        if (response.status != HttpStatusCode.Created && response.status != HttpStatusCode.OK) {
            throw ApiException(
                response.status.value,
                response.bodyAsText().take(200),
            )
        }
        val dto = response.body<ServerMessageDto>()
        // The local file path is stored only when a photo was uploaded in this call.
        val localId = upsertServerMessage(localTripId, dto, file?.absolutePath)
        return UpsertedServerMessage(localId, dto)
    }

    private fun HttpRequestBuilder.setJsonBody(body: String) {
        setBody(TextContent(body, ContentType.Application.Json))
    }

    // Uploads the image as multipart form data; returns the new media id, or null on failure.
    private suspend fun uploadImage(
        serverTripId: Long,
        file: File,
    ): Long? {
        // Any exception from reading the file, the request or parsing ends in the logging branch
        // below and returns null.
        return runCatching {
            val ext = file.extension.lowercase()
            // Matched on the lowercased extension, so "PNG" counts as PNG; any other or missing
            // extension is labelled JPEG.
            val contentType =
                when (ext) {
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
            val form =
                formData {
                    // The whole file is read into memory before sending.
                    val bytes = file.readBytes()
                    append(
                        "file",
                        bytes,
                        Headers.build {
                            append(HttpHeaders.ContentType, contentType)
                            append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                        },
                    )
                    append("kind", "image")
                    append("trip_id", serverTripId.toString())
                }
            val resp =
                authorizedHttp.post(auth.apiRoot() + "v1/media") {
                    setMultipartBody(form)
                }
            // Both 201 and 200 count as success; any other status is logged and gives null without
            // reading the body.
            if (resp.status != HttpStatusCode.Created && resp.status != HttpStatusCode.OK) {
                log.ui("guest_image_upload_http", "status=${resp.status.value}")
                return@runCatching null
            }
            val dto: UploadedMediaDto = resp.body()
            // A non-positive id is treated as failure, so callers get null rather than 0.
            dto.id.takeIf { it > 0 }
        }.getOrElse {
            log.ui("guest_image_upload_err", it.message ?: "")
            null
        }
    }

    private fun HttpRequestBuilder.setMultipartBody(form: List<PartData>) {
        setBody(MultiPartFormDataContent(form))
    }

    /** Uploads a turn image after the trip row has a server id; returns null for a missing or empty file. */
    suspend fun uploadImageForTurn(localTripId: Long, file: File): Long? {
        // The file check comes before ensureServerTripId, so a missing or zero-length file never
        // triggers a request for a server trip id.
        if (!file.exists() || file.length() <= 0) return null
        val serverTripId = tripSync.ensureServerTripId(localTripId)
        return uploadImage(serverTripId, file)
    }

    /**
     * Merges user + assistant DTOs from a guide reply into local turns.
     */
    suspend fun upsertFromGuideResponse(
        localTripId: Long,
        userMessage: ServerMessageDto?,
        assistantMessage: ServerMessageDto?,
        localImagePath: String?,
        localAudioPath: String? = null,
        localUserAudioPath: String? = null,
    ): SyncedTurnPair {
        val userId =
            userMessage?.let {
                upsertServerMessage(
                    localTripId,
                    it,
                    preferredImagePath = localImagePath,
                    preferredAudioPath = localUserAudioPath,
                )
            }
        val assistantId =
            assistantMessage?.let {
                // The image belongs to the user turn only. Note that the assistant turn takes
                // localAudioPath, while the user turn takes localUserAudioPath.
                upsertServerMessage(
                    localTripId,
                    it,
                    preferredImagePath = null,
                    preferredAudioPath = localAudioPath,
                )
            }
        // Either id is null when its DTO was null.
        return SyncedTurnPair(userId, assistantId)
    }

    /**
     * This always sets the abbreviated flag to true along with the text and audio path.
     */
    suspend fun upsertAssistantAbbreviated(turnId: Long, abbrevText: String, audioPath: String) {
        conversationTurnDao.updateTurnAbbreviatedAudio(turnId, true, abbrevText, audioPath)
    }

    private suspend fun upsertServerMessage(
        localTripId: Long,
        msg: ServerMessageDto,
        preferredImagePath: String? = null,
        preferredAudioPath: String? = null,
        deferRemoteImages: Boolean = false,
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
                turnId = existing.id,
                role = msg.role,
                text = if (keepFullDisplay) existing.text else msg.text,
                isAbbreviated = keepFullDisplay || msg.is_abbreviated,
                audioPath = resolvedAudio,
                imagePath = resolvedImg ?: existing.imagePath,
                serverMediaId = msg.media_id,
                serverUserId = senderUserId,
                senderDisplayName = msg.display_name?.takeIf { it.isNotBlank() }
                    ?: existing.senderDisplayName,
                placeMentionsJson = "[]",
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
                    serverUserId = senderUserId,
                    senderDisplayName = msg.display_name?.takeIf { it.isNotBlank() },
                    placeMentionsJson = "[]",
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

    /** Persist `has_server_audio_clips` / duration from a messages response. */
    private suspend fun reconcileServerAudioClipFlags(localTripId: Long, body: TripMessagesResponse) {
        // A missing field skips reconciliation. An empty list instead clears the flag on every
        // turn.
        val ids = body.audio_clip_message_ids?.toHashSet() ?: return // no field: nothing to reconcile
        // Keys that don't parse as Long are dropped.
        val durMap = body.audio_clip_durations?.entries?.mapNotNull { (k, v) ->
            k.toLongOrNull()?.let { id -> id to v }
        }?.toMap()
        // Counts field updates, not turns: one turn can add 2.
        var changed = 0
        for (flag in conversationTurnDao.serverAudioClipFlags(localTripId)) {
            val expected = ids.contains(flag.serverMessageId)
            if (expected != flag.hasServerAudioClips) {
                conversationTurnDao.updateHasServerAudioClips(flag.id, expected)
                changed++
            }
            // A missing durations map leaves every duration untouched. A listed id with no entry
            // also keeps its value. A turn without a clip is reset to 0.
            val expectedDur = when {
                durMap == null -> flag.serverAudioDurationMs
                expected -> durMap[flag.serverMessageId] ?: flag.serverAudioDurationMs
                else -> 0L
            }
            if (expectedDur != flag.serverAudioDurationMs) {
                conversationTurnDao.updateServerAudioDurationMs(flag.id, expectedDur)
                changed++
            }
        }
        if (changed > 0) {
            log.db("messages_audio_clip_flags", "localId=$localTripId withClips=${ids.size} changed=$changed")
        }
    }

    private fun flushPendingChatImagesInBackground() {
        imageHydrateScope.launch {
            // Copy and clear under the lock, so images queued during a flush wait for the next
            // batch.
            val batch = pendingImagesMutex.withLock {
                val copy = pendingChatImages.toList()
                pendingChatImages.clear()
                copy
            }
            if (batch.isEmpty()) return@launch
            // At most 3 images are hydrated at the same time
            val sem = Semaphore(3)
            supervisorScope {
                batch.map { pending ->
                    async {
                        try {
                            sem.withPermit {
                                resolveImageMediaFile(pending.mediaId)?.let { file ->
                                    conversationTurnDao.updateTurnImagePath(pending.turnId, file.absolutePath)
                                }
                            }
                        } catch (e: Exception) {
                            // Rethrow cancellation so cancelling the scope still stops the batch.
                            // Any other failure is only logged, so one bad image never blocks the
                            // rest.
                            if (e is CancellationException) throw e
                            log.error(AppLogger.Area.NETWORK, "chat_image_download", "turnId=${pending.turnId} mediaId=${pending.mediaId} err=${e.message}", e)
                        }
                    }
                }.awaitAll()
            }
            // Counts the whole batch, including failed downloads.
            log.db("chat_images_hydrated", "count=${batch.size}")
        }
    }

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
                  conversationTurnId = previousUserTurnId,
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
          localTripId = localTripId,
          serverMessageId = msg.id,
          chapterTitles = msg.audio_chapters.orEmpty().map { it.title },
      )
    } else {
      // Blank summary or text keeps the stored value. A null list keeps the stored JSON, but an
      // empty list overwrites it. The guide type is always replaced.
      guideDao.updateGuideContent(
          guideId = existing.id,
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
          localTripId = localTripId,
          serverMessageId = msg.id,
          chapterTitles = msg.audio_chapters.orEmpty().map { it.title },
      )
    }
  }

    /** Returns a cached jpg/png for the media id, or downloads it; null for audio or failed responses. */
    internal suspend fun resolveImageMediaFile(mediaId: Long): File? {
        val probe = File(ImageStorage.imagesDir(context), "media_$mediaId.bin")
        val jpg = File(ImageStorage.imagesDir(context), "media_$mediaId.jpg")
        val png = File(ImageStorage.imagesDir(context), "media_$mediaId.png")
        // A non-empty cached jpg or png skips the network; zero-length files count as absent.
        listOf(jpg, png).forEach { f ->
            if (f.exists() && f.length() > 0) return f
        }
        val url = auth.apiRoot() + "v1/media/$mediaId"
        val response = authorizedHttp.get(url)
        // Any status other than 200, including other 2xx codes, returns null without caching.
        if (response.status != HttpStatusCode.OK) return null
        val ct = (response.headers[HttpHeaders.ContentType] ?: "").lowercase()
        // Any content type mentioning audio, mpeg or mp4 returns null before anything is written
        // to the images dir.
        if (ct.contains("audio") || ct.contains("mpeg") || ct.contains("mp4")) return null
        // A missing or unrecognised content type is stored as jpg.
        val ext = when {
            ct.contains("png") -> "png"
            ct.contains("webp") -> "webp"
            else -> "jpg"
        }
        val dest = File(ImageStorage.imagesDir(context), "media_$mediaId.$ext")
        dest.parentFile?.mkdirs()
        response.bodyAsChannel().toInputStream().use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        probe.delete()
        // An empty body yields null.
        return dest.takeIf { it.length() > 0 }
    }

    private fun parseCreatedAt(raw: String?): Long {
        // A missing or unparseable timestamp falls back to the current time instead of failing.
        if (raw.isNullOrBlank()) return System.currentTimeMillis()
        return try {
            Instant.parse(raw).toEpochMilli()
        } catch (_: Throwable) {
            System.currentTimeMillis()
        }
    }

    /**
     * Only user-role messages get an author: the server's user_id first, else the one already
     * stored on the local turn.
     */
    private fun messageAuthorUserId(msg: ServerMessageDto, existing: ConversationTurnEntity?): Long? = when {
        !msg.role.equals("user", ignoreCase = true) -> null
        msg.user_id != null -> msg.user_id
        existing?.serverUserId != null -> existing.serverUserId
        else -> null
    }

    /**
     * Groups place mentions by server message id, preferring mentions embedded in a message
     * over the sibling list, then replaces the stored mentions of those messages.
     */
    private suspend fun replacePlaceMentionsFromList(
        localTripId: Long,
        sibling: List<PlaceMentionDto>,
        messages: List<ServerMessageDto>,
    ) {
        // Insertion order is kept, so rows follow the order in which messages were first seen.
        val byMsg = LinkedHashMap<Long, MutableList<PlaceMentionDto>>()
        for (m in sibling) {
            // Sibling entries without a positive message id or with a blank name are dropped
            // before grouping.
            if (m.message_id <= 0L || m.name.isBlank()) continue
            byMsg.getOrPut(m.message_id) { mutableListOf() }.add(m)
        }
        for (m in messages) {
            val inline = m.place_mentions
            // A null embedded list means the message carries no mention data, so its sibling
            // mentions (if any) are used.
            if (inline == null) continue
            // An empty embedded list keeps any sibling mentions for that message, while a
            // non-empty one replaces them outright.
            if (inline.isEmpty()) byMsg.putIfAbsent(m.id, mutableListOf())
            else byMsg[m.id] = inline.toMutableList()
        }
        if (byMsg.isEmpty() && messages.isEmpty()) return
        val idList = messages.map { it.id }.distinct()
        // Deletion covers only ids in messages, so a sibling-only id gets inserts without a prior
        // delete.
        if (idList.isNotEmpty()) conversationPlaceMentionDao.deleteForMessages(localTripId, idList)
        val entities = buildList<ConversationPlaceMentionEntity> {
            for ((mid, raw) in byMsg) {
                for ((idx, m) in raw.withIndex()) {
                    val nm = m.name.trim()
                    if (nm.isEmpty()) continue
                    // A non-positive ord falls back to the list position; ord 0 at index 2 is
                    // stored as 2.
                    val ord = if (m.ord > 0) m.ord else idx
                    val place = m.maps_place_id?.trim()?.takeIf { it.isNotEmpty() }
                    add(
                        ConversationPlaceMentionEntity(
                            tripId = localTripId,
                            serverMessageId = mid,
                            ord = ord,
                            name = nm,
                            mapsPlaceId = place,
                            lat = m.lat,
                            lng = m.lng,
                            showPhoto = m.show_photo,
                            photoName = m.photo_name?.trim()?.takeIf { it.isNotEmpty() },
                        ),
                    )
                }
            }
        }
        if (entities.isEmpty()) return
        conversationPlaceMentionDao.insertAll(entities)
    }

    /** Replaces the stored place mentions of a single server message. */
    private suspend fun replacePlaceMentionsForMessage(
        localTripId: Long,
        serverMessageId: Long,
        list: List<PlaceMentionDto>,
    ) {
        // The delete runs before the empty check, so an empty list clears the message's mentions.
        conversationPlaceMentionDao.deleteForMessage(localTripId, serverMessageId)
        if (list.isEmpty()) return
        val entities = buildList<ConversationPlaceMentionEntity> {
            for ((idx, m) in list.withIndex()) {
                val n = m.name.trim()
                if (n.isEmpty()) continue
                val ord = if (m.ord > 0) m.ord else idx
                val place = m.maps_place_id?.trim()?.takeIf { it.isNotEmpty() }
                add(
                    ConversationPlaceMentionEntity(
                        tripId = localTripId,
                        serverMessageId = serverMessageId,
                        ord = ord,
                        name = n,
                        mapsPlaceId = place,
                        lat = m.lat,
                        lng = m.lng,
                        showPhoto = m.show_photo,
                        photoName = m.photo_name?.trim()?.takeIf { it.isNotEmpty() },
                    ),
                )
            }
        }
        if (entities.isEmpty()) return
        conversationPlaceMentionDao.insertAll(entities)
    }
}
