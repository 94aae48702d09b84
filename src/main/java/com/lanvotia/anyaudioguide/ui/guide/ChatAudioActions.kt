/*
 * Pure decision and formatting helpers for chat message audio controls. They pick which message
 * owns the guide media and which of generate, download or restart to offer. They also decide
 * whether players, durations and chapters show and when server audio must be fetched again, and
 * they build animated status labels. The two file helpers at the end read a local audio path,
 * either a single file or a playlist, to supply the clip counts and completeness that those
 * decisions take as input.
 */
package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.domain.model.AudioChapter
import java.io.File

object ChatAudioActions {

    fun selectedGuideMediaMessage(
        messages: List<ChatMessageItem>,
        selectedAudioPath: String?,
        playbackAudioPath: String?,
    ): ChatMessageItem? {
        // Matches only non-user rows whose audioPath equals the path and that report playable
        // audio; a null or blank path matches nothing.
        fun playableGuide(path: String?): ChatMessageItem? {
            if (path.isNullOrBlank()) return null
            return messages.firstOrNull { item ->
                !item.role.equals("user", ignoreCase = true) &&
                    item.audioPath == path &&
                    item.hasPlayableAudio
            }
        }
        // The path currently in playback wins, and the selected path is tried only when no
        // playable row matches the playback path.
        return playableGuide(playbackAudioPath)
            ?: playableGuide(selectedAudioPath)
    }

    fun pipelineProducingLatestAssistant(
        pipelineProducingAudio: Boolean,
        isLatestAssistant: Boolean,
        hasPlayableAudio: Boolean,
    ): Boolean = pipelineProducingAudio && isLatestAssistant && !hasPlayableAudio

    /**
     * Compares trimmed text and trimmed titles as a case-insensitive prefix; blank titles are
     * skipped so they never match every text.
     */
    fun isPreparingStatusText(text: String, preparingTitles: Collection<String>): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || preparingTitles.isEmpty()) return false
        return preparingTitles.any { title ->
            val needle = title.trim()
            needle.isNotEmpty() && trimmed.startsWith(needle, ignoreCase = true)
        }
    }

    fun stripTrailingEllipsis(text: String): String {
        val trimmed = text.trimEnd()
        val withoutMarker = when {
            trimmed.endsWith("...") -> trimmed.dropLast(3)
            // Removes a three-dot marker, either single-character ellipsis glyph, or else any run
            // of trailing periods.
            trimmed.endsWith('\u2026') || trimmed.endsWith('\u22EF') -> trimmed.dropLast(1)
            else -> trimmed.dropLastWhile { it == '.' }
        }
        // If removing the marker leaves nothing, the trimmed input is returned, so a text of just
        // "..." stays "...".
        return withoutMarker.trimEnd().ifEmpty { trimmed }
    }

    fun withCyclingEllipsis(base: String, frame: Int): String {
        // Maps any frame, negatives included, to 1, 2 or 3 dots: frame 4 gives 2 and frame -1
        // gives 3.
        val dots = ((frame % 3) + 3) % 3 + 1
        return stripTrailingEllipsis(base) + ".".repeat(dots)
    }

    fun composerShowsPlaybackSpeed(hasMediaBar: Boolean): Boolean = !hasMediaBar

    fun shouldTreatAsGeneratingAudio(
        regeneratingAudio: Boolean,
        pipelineProducingLatest: Boolean,
        isPreparingPlaceholder: Boolean,
    ): Boolean =
        regeneratingAudio || pipelineProducingLatest || isPreparingPlaceholder

    /**
     * Generate and download differ only in hasServerAudioClips, so at most one is offered; restart
     * requires playable audio and so never coincides with either.
     */
    fun shouldOfferGenerateAudio(
        role: String,
        text: String,
        hasPlayableAudio: Boolean,
        audioGenerating: Boolean = false,
        canGenerateAudio: Boolean = true,
        hasServerAudioClips: Boolean = false,
    ): Boolean =
        canGenerateAudio &&
            role != "user" &&
            text.isNotBlank() &&
            !hasPlayableAudio &&
            !audioGenerating &&
            !hasServerAudioClips

    fun shouldOfferDownloadAudio(
        role: String,
        text: String,
        hasPlayableAudio: Boolean,
        audioGenerating: Boolean = false,
        canGenerateAudio: Boolean = true,
        hasServerAudioClips: Boolean = false,
    ): Boolean =
        canGenerateAudio &&
            role != "user" &&
            text.isNotBlank() &&
            !hasPlayableAudio &&
            !audioGenerating &&
            hasServerAudioClips

    fun shouldOfferRestartAudio(
        role: String,
        text: String,
        hasPlayableAudio: Boolean,
        audioGenerating: Boolean = false,
        canGenerateAudio: Boolean = true,
    ): Boolean =
        canGenerateAudio &&
            role != "user" &&
            text.isNotBlank() &&
            hasPlayableAudio &&
            !audioGenerating

    fun shouldShowAudioDuration(
        durationMs: Long,
        hasPlayableAudio: Boolean,
        hasServerAudioClips: Boolean,
    ): Boolean = durationMs > 0L && (hasPlayableAudio || hasServerAudioClips)

    fun shouldOfferChapterDisclosure(
        hasPlayableAudio: Boolean,
        showAudioChapters: Boolean,
        chapterCount: Int,
    ): Boolean = hasPlayableAudio && showAudioChapters && chapterCount > 0

    fun shouldShowMessageAudioExpand(
        canDiscloseChapters: Boolean,
        showMessageAudioPlayer: Boolean,
        guideMediaBarOwnsTransport: Boolean,
        showDeleteAudio: Boolean,
    ): Boolean =
        canDiscloseChapters ||
            (showDeleteAudio && showMessageAudioPlayer) ||
            (showMessageAudioPlayer && !guideMediaBarOwnsTransport)

    fun currentChapterIndex(
        chapters: List<AudioChapter>,
        positionMs: Long,
        isActive: Boolean,
    ): Int {
        if (!isActive || chapters.isEmpty()) return -1
        // Picks the last chapter already started: with starts 0, 30000 and 60000, position 45000
        // gives 1. A position before the first start is coerced to 0, while -1 is kept for
        // inactive or chapterless audio.
        return chapters.indexOfLast { positionMs >= it.startMs }.coerceAtLeast(0)
    }

    fun shouldShowMessageAudioPlayer(
        role: String,
        messageId: Long,
        hasPlayableAudio: Boolean,
    ): Boolean {
        if (!hasPlayableAudio) return false
        val isUserRow = role.equals("user", ignoreCase = true)
        // User rows show a player only once they have a positive message id; other roles show it
        // whenever audio is playable.
        return !isUserRow || messageId > 0L
    }

    /**
     * Zero advertised clips never counts as recovered, however many were ingested.
     */
    fun existingServerAudioRecovered(
        advertisedClipCount: Int,
        ingestedClipCount: Int,
    ): Boolean = advertisedClipCount > 0 && ingestedClipCount >= advertisedClipCount

    fun shouldReconcileServerAudioOnPlay(
        expectedClipCount: Int,
        localClipCount: Int,
        playlistComplete: Boolean,
    ): Boolean {
        // Reconciling is skipped only for a complete local playlist that already meets a known
        // expected count: expected 5 with 3 local gives true, and 5 with 5 gives false.
        if (localClipCount <= 0) return true
        if (!playlistComplete) return true
        if (expectedClipCount <= 0) return true
        return localClipCount < expectedClipCount
    }

    fun formatAudioToggleLabel(status: String, durationText: String?): String =
        if (durationText.isNullOrBlank()) status else "$status $durationText"

    /**
     * Appends a fixed sample duration to the generating label, giving a text for measuring the
     * toggle's minimum width.
     */
    fun audioToggleMinWidthLabel(generatingLabel: String): String = "$generatingLabel 10:00"

    fun localPlayableClipCount(audioPath: String): Int {
        if (GuideAudioPlaylist.isPlaylistPath(audioPath)) {
            val playlist = GuideAudioPlaylist.read(File(audioPath)) ?: return 0
            // Counts only non-blank entries that exist on disk; an unreadable playlist counts as
            // 0, and a plain path counts 1 or 0 depending on whether the file exists.
            return playlist.clips.count { it.isNotBlank() && File(it).exists() }
        }
        val file = File(audioPath)
        return if (file.exists()) 1 else 0
    }

    fun isLocalPlaylistComplete(audioPath: String): Boolean {
        // A plain file path is complete exactly when the file exists.
        if (!GuideAudioPlaylist.isPlaylistPath(audioPath)) {
            return File(audioPath).exists()
        }
        // An unreadable playlist is not reported as incomplete.
        val playlist = GuideAudioPlaylist.read(File(audioPath))
        return playlist == null || playlist.complete
    }
}
