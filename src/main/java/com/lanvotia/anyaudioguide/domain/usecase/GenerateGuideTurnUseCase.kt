/*
 * Runs one guide turn end to end: it builds a context packet for the trip, posts it with any
 * image, media id or recorded audio, and turns the server response into local state. An invalid
 * request with nothing spoken returns early. Otherwise the rolling summary, staged plan update,
 * client actions and graphic metadata are applied before the guide record is written. The record
 * is either inserted or updated in place. The order matters: the guide row is written only after
 * the trip-level updates, and its id goes into the returned Success.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto
import com.lanvotia.anyaudioguide.data.remote.graphicPublicIdFromUrl
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuidePlanStage
import com.lanvotia.anyaudioguide.domain.model.GuideType
import com.lanvotia.anyaudioguide.guide.GuideClientActionExecutor
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Injected through Hilt; it has no mutable state of its own, so each invocation depends only on
 * its arguments and the injected repositories and services.
 */
class GenerateGuideTurnUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val postGuideTurn: PostGuideTurn,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val buildContextPacketUseCase: BuildContextPacketUseCase,
    private val json: Json,
    private val log: AppLogger,
    private val clientActionExecutor: GuideClientActionExecutor,
) {
    /**
     * @param runId Correlation id used in the pipeline logs and passed along with
     *   the guide request.
     */
    suspend operator fun invoke(
        tripId: Long,
        transcription: String,
        stopId: Long?,
        userTurnId: Long?,
        imageFile: File?,
        mediaId: Long? = null,
        existingGuideId: Long? = null,
        userAudioFile: File? = null,
        runId: String,
        /** Passed to the guide request to ask for synthesized audio. */
        synthesizeAudio: Boolean = true,
    ): GenerateGuideTurnResult {
        // Media counts only with an image file or a positive media id; for example, mediaId = 0
        // with no image gives wantsMedia = false.
        val wantsMedia = imageFile != null || (mediaId != null && mediaId > 0L)
        val contextPacket = buildContextPacketUseCase(
            tripId,
            transcription,
            hasImage = wantsMedia,
            imageFile = imageFile,
        )
        log.pipeline(
            runId,
            "context_built",
            "stops=${contextPacket.committedStops.size} recentTurns=${contextPacket.recentTurns.size} " +
                "summaryLen=${contextPacket.rollingSummary.length} scheduleLen=${contextPacket.itinerarySchedule.length} " +
                "hasImage=$wantsMedia mediaId=$mediaId hasGps=${contextPacket.userLocation != null}",
        )
        // The path is kept only if the file still exists on disk; a missing or null file sends
        // null, so no stale path is passed on.
        val userAudioPath = userAudioFile?.absolutePath?.takeIf { File(it).exists() }

        val posted = postGuideTurn.guide(
            tripId = tripId,
            contextPacket = contextPacket,
            runId = runId,
            imageFile = imageFile,
            mediaId = mediaId,
            localUserAudioPath = userAudioPath,
            synthesizeAudio = synthesizeAudio,
        )
        val response = posted.response
        // An id assigned by the post call takes precedence over the caller's userTurnId, which is
        // used only as a fallback.
        val effectiveUserTurnId = posted.userTurnId ?: userTurnId
        if (response.invalid_request) {
            // An invalid request still goes through when something was spoken
            // (response text, chapters or the assistant message). Only bail when
            // nothing was spoken at all.
            val spokenText = response.response_text.ifBlank { response.assistant_message?.text.orEmpty() }
            if (spokenText.isNotBlank() || response.audio_chapters.isNotEmpty()) {
                log.pipeline(
                    runId,
                    "invalid_request_with_speech",
                    "len=${response.response_text.length} chapters=${response.audio_chapters.size}",
                )
            } else {
                // Returns before any summary, plan or guide write, so a rejected turn leaves local
                // trip data unchanged.
                return GenerateGuideTurnResult.InvalidRequest(
                    context.getString(R.string.msg_not_guide_request),
                )
            }
        }
        log.pipeline(
            runId,
            "guide_generated",
            "type=${response.guide_type} summary=${log.truncate(response.request_summary, 200)} " +
                "responseLen=${response.response_text.length} chapters=${response.audio_chapters.size} " +
                "planUpdate=${response.plan_update.action}",
        )
        // The summary is written for every turn that gets past the invalid-request check,
        // including invalid requests that still carried speech.
        tripRepository.updateRollingSummary(tripId, response.updated_trip_summary)

        // The repository decides how the plan change lands: it is held (with removed stop names),
        // it needs a server refresh, or it is applied directly.
        val stage = tripRepository.stageGuidePlanUpdate(tripId, response.plan_update)
        when (stage) {
            is GuidePlanStage.Held ->
                log.pipeline(runId, "stop_safety_held", "removed=${stage.removedNames.size}")
            GuidePlanStage.Refresh -> {
                // Failures are caught so that a failed pull does not abort the turn, and they
                // yield pulled = false. A CancellationException is rethrown so coroutine
                // cancellation still propagates.
                val pulled = runCatching { tripSync.pullPlanFromServer(tripId, force = false) }
                    .onFailure { e ->
                        if (e is CancellationException) throw e
                        log.warn(AppLogger.Area.PIPELINE, "stop_safety_refresh_failed", e.message ?: "error")
                    }
                    .getOrDefault(false)
                log.pipeline(runId, "stop_safety_refresh", "pulled=$pulled")
            }
            GuidePlanStage.Applied -> Unit
        }

        // Execute guide-orchestrated on-device tools.
        clientActionExecutor.execute(response.client_actions)
        // Persist the graphic returned with this turn; only a positive id counts.
        response.graphic_id?.takeIf { it > 0L }?.let { graphicId ->
            tripRepository.updateGraphicMeta(
                tripId,
                graphicId,
                response.graphic_name,
                response.graphic_description,
                graphicPublicIdFromUrl(response.graphic_url),
            )
        }
        // The stored response text is the TTS-oriented speech from the response, not necessarily
        // the raw response_text.
        val speechText = response.spokenForTts()
        // Chapters are stored as a JSON string column, encoded with the injected Json
        // configuration.
        val chaptersJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(AudioChapterDto.serializer()),
            response.audio_chapters,
        )
        // Prompts are trimmed, blanks are dropped and at most 7 are kept. For example, ["  a ",
        // "", "b"] is stored as ["a","b"].
        val followUpsJson = json.encodeToString(
            kotlinx.serialization.builtins.ListSerializer(String.serializer()),
            response.follow_up_prompts.map { it.trim() }.filter { it.isNotEmpty() }.take(7),
        )
        // The API value is mapped to the enum and stored by its name.
        val guideType = GuideType.fromApiValue(response.guide_type).name
        val serverMessageId = response.assistant_message?.id
        // Looks up a guide already synced under the same server message id, so a duplicate row is
        // not inserted for a message that is already local.
        val syncedGuideId = serverMessageId?.let { id ->
            tripRepository.getGuideByServerMessageId(tripId, id)?.id
        }
        // An explicit existingGuideId (a retry) wins over a synced match; only when both are null
        // is a new row inserted.
        val targetGuideId = existingGuideId ?: syncedGuideId
        val guideId = if (targetGuideId == null) {
            tripRepository.saveGuide(
                GuideEntity(
                    tripId = tripId,
                    stopId = stopId,
                    conversationTurnId = effectiveUserTurnId,
                    serverMessageId = serverMessageId,
                    guideType = guideType,
                    requestSummary = response.request_summary,
                    responseText = speechText,
                    audioChaptersJson = chaptersJson,
                    followUpPromptsJson = followUpsJson,
                    createdAt = System.currentTimeMillis(),
                )
            )
        } else {
            // Updating in place keeps the guide's id, stop and turn links, and only its content
            // fields are replaced.
            tripRepository.updateGuideContent(
                guideId = targetGuideId,
                guideType = guideType,
                requestSummary = response.request_summary,
                responseText = speechText,
                audioChaptersJson = chaptersJson,
                followUpPromptsJson = followUpsJson,
            )
            // The server message id is attached only when the response has one, so an existing id
            // is not cleared with null.
            if (serverMessageId != null) {
                tripRepository.updateGuideServerMessageId(targetGuideId, serverMessageId)
            }
            targetGuideId
        }

        // retry is true whenever the caller supplied existingGuideId, even if the update found no
        // new server id.
        log.db(
            "guide_saved",
            "guideId=$guideId chapters=${response.audio_chapters.size} followUps=${response.follow_up_prompts.size} " +
                "retry=${existingGuideId != null}",
        )
        // Returns the local guide id, the full response, the resolved user turn id and the
        // assistant turn id from the post call.
        return GenerateGuideTurnResult.Success(guideId, response, effectiveUserTurnId, posted.assistantTurnId)
    }
}
