/*
 * Turns stored conversation turns into chat list items, attaching each one to a matching guide
 * through lookup maps that are built once per call. For each turn it resolves a guide, picks the
 * display text, works out an audio duration, chooses chapter titles and timing markers, and
 * collects place mentions. Chapters come from the guide, then from the turn, then from playlist
 * titles. How the markers are timed depends on whether per-clip durations, only a total duration,
 * or no duration is known.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.audio.NaturalDelayPlanner
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.dto.AudioChapterDto
import com.lanvotia.anyaudioguide.data.remote.dto.toUi
import com.lanvotia.anyaudioguide.domain.model.AudioChapterTiming
import com.lanvotia.anyaudioguide.domain.model.ChapterAudioPlan
import com.lanvotia.anyaudioguide.ui.guide.ChatGuideBinding
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File

internal fun GuideViewModel.buildChatMessages(
    turns: List<ConversationTurnEntity>,
    guides: List<GuideEntity>,
    placeMentions: List<ConversationPlaceMentionEntity>,
    selfServerUserId: Long?
): List<ChatMessageItem> {
    // Grouping the mentions by server message id lets each turn find its mentions with a single
    // map lookup instead of scanning the whole list.
    val mentionsByMessageId = placeMentions.groupBy { it.serverMessageId }
    // associateBy keeps the last entry for a repeated key, so if two guides share an audio path,
    // summary, response text, turn id or message id, the later guide in the list is the one found.
    val guidesByAudioPath = guides.filter { it.audioPath != null }
        .associateBy { it.audioPath!! }
    val guidesBySummary = guides.filter { it.requestSummary.isNotBlank() }
        .associateBy { it.requestSummary }
    val guidesByResponse = guides.filter { it.responseText.isNotBlank() }
        .associateBy { it.responseText }
    val guidesByTurnId = guides.filter { it.conversationTurnId != null }
        .associateBy { it.conversationTurnId!! }
    val guidesByServerMessage = guides.filter { it.serverMessageId != null }
        .associateBy { it.serverMessageId!! }
    // This value carries across iterations because map runs over the turns in order. A user turn
    // records its own id, and each later assistant turn sees the most recent user turn before it.
    // It stays null until the first user turn.
    var lastUserTurnId: Long? = null
    return turns.map { turn ->
        if (turn.role == "user") lastUserTurnId = turn.id
        val guide = ChatGuideBinding.resolveGuide(
            turn = turn,
            guidesByAudio = guidesByAudioPath,
            guidesBySummary = guidesBySummary,
            guidesByResponseText = guidesByResponse,
            guidesByUserTurnId = guidesByTurnId,
            previousUserTurnId = lastUserTurnId,
            guidesByServerMessageId = guidesByServerMessage
        )
        // Only assistant turns get a binding. All other turns keep their stored text and have no
        // full guide text.
        val binding = if (turn.role == "assistant") {
            ChatGuideBinding.bindAssistant(turn, guide)
        } else {
            null
        }
        // Local audio wins (playlist clips are summed); otherwise fall back to the server-reported duration.
        val durationMs = turn.audioPath?.let { path ->
            if (GuideAudioPlaylist.isPlaylistPath(path)) {
                // An unreadable playlist yields null, and a zero total is rejected by the takeIf
                // below. For example, a local total of 0 with a server value of 42000 gives 42000,
                // while zero from both sources gives null.
                GuideAudioPlaylist.read(File(path))?.durationsMs?.sum()
            } else {
                AudioFileDuration.durationMs(path)
            }
        }?.takeIf { it > 0 } ?: turn.serverAudioDurationMs.takeIf { it > 0 }
        val playlist = turn.audioPath?.takeIf { GuideAudioPlaylist.isPlaylistPath(it) }
            ?.let { GuideAudioPlaylist.read(File(it)) }
        // Each ifEmpty runs only when every earlier source gave no chapters, so the first
        // non-empty source wins.
        val chapters = AudioChapterTiming.parseStoredIfPresent(guide?.audioChaptersJson)
            .ifEmpty { AudioChapterTiming.parseStoredIfPresent(turn.audioChaptersJson) }
            .ifEmpty {
                // Blank playlist titles are dropped, and each remaining title becomes a chapter
                // with an empty second field.
                playlist?.titles?.filter { it.isNotBlank() }?.map { title ->
                    AudioChapterDto(title, "")
                } ?: emptyList()
            }
        // The branches are checked in order. Per-clip playlist durations take priority over a
        // single total duration, and titles without timing are the last resort.
        val audioMarkers = when {
            chapters.isEmpty() -> emptyList()
            playlist != null && playlist.durationsMs.isNotEmpty() -> {
                // The natural delay level is read once per turn and reused for every gap estimate
                // between clips.
                val naturalDelayLevel = clientConfig.currentNaturalDelays()
                AudioChapterTiming.markersFromClipDurations(
                    chapters = chapters,
                    durationsMs = playlist.durationsMs,
                    gapMsBetweenClips = { gapIndex ->
                        NaturalDelayPlanner.estimatedGapMs(
                            gapIndex,
                            naturalDelayLevel
                        )
                    }
                )
            }
            durationMs != null && durationMs > 0 ->
                AudioChapterTiming.markersFromChapters(chapters, durationMs)
            else -> AudioChapterTiming.titlesAsMarkers(chapters)
        }
        // A turn with no server message id, or with no mentions for that id, gets an empty list.
        val messagePlaceMentions = turn.serverMessageId?.let { mentionsById ->
            mentionsByMessageId[mentionsById]?.map { it.toUi() }
        }.orEmpty()
        // isFromSelf is true for every non-user turn, and for a user turn when either user id is
        // unknown. With a self id of 7 and a turn from user 9, it is false.
        ChatMessageItem(
            id = turn.id,
            role = turn.role,
            text = binding?.displayText ?: turn.text,
            createdAt = turn.createdAt,
            audioPath = turn.audioPath,
            durationMs = durationMs,
            fullGuideText = binding?.fullGuideText,
            imagePath = turn.imagePath,
            serverMediaId = turn.serverMediaId,
            serverMessageId = turn.serverMessageId,
            audioChapters = audioMarkers,
            serverUserId = turn.serverUserId,
            senderDisplayName = turn.senderDisplayName,
            isFromSelf = turn.role != "user" || turn.serverUserId == null ||
                selfServerUserId == null || turn.serverUserId == selfServerUserId,
            placeMentions = messagePlaceMentions,
            hasServerAudioClips = turn.hasServerAudioClips,
            plannedAudioClipCount = ChapterAudioPlan.expectedClipCountForPlayback(
                if (turn.audioChaptersJson != null) {
                    // When the turn has its own stored chapter JSON, the clip count is based on
                    // it, even if the chapters chosen above came from the guide.
                    AudioChapterTiming.parseStored(turn.audioChaptersJson)
                } else {
                    chapters.takeIf { it.isNotEmpty() }
                },
                binding?.fullGuideText ?: turn.text
            )
        )
    }
}
