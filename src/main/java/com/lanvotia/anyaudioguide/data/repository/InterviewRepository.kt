package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private class InterviewRepository(private val guideApi: GuideApi, private val appSettings: AppSettingsRepository, private val log: AppLogger) {
	/** Polls the server for the message's audio and returns the first downloaded clip. */
	internal suspend fun awaitServerInterviewClip(
		serverTripId: Long,
		serverMessageId: Long,
	): File = coroutineScope {
		val done = CompletableDeferred<File>()
		var regenAttempted = false
		var emptyCompleteSinceMs: Long? = null
		// If the server reports completion without clips for 15 s, ask once for regeneration.
		val pollJob = launch {
			while (isActive && !done.isCompleted) {
				// A failed poll or download is dropped and retried after the delay.
				runCatching {
					val resp = guideApi.fetchMessageAudio(serverTripId, serverMessageId)
					// Prefer the clip with index 0 and fall back to the first listed one.
					val clip = resp.clipList.firstOrNull { it.index == 0 } ?: resp.clipList.firstOrNull()
					val firstPub = clip?.public_id?.trim().orEmpty()
					if (firstPub.isNotEmpty()) {
						emptyCompleteSinceMs = null
						downloadInterviewClip(serverMessageId, firstPub)
					} else if (resp.complete && resp.clipList.isEmpty()) {
						val now = System.currentTimeMillis()
						// The 15 s window starts at the first complete-but-empty response. Any
						// other response resets it, so the 15 s must be unbroken. With 1.5 s polls
						// it trips on roughly the eleventh such poll.
						val start = emptyCompleteSinceMs ?: now.also { emptyCompleteSinceMs = it }
						if (now - start >= 15_000 && !regenAttempted) {
							// Regeneration is requested at most once per call.
							regenAttempted = true
							emptyCompleteSinceMs = null
							runCatching {
								guideApi.regenerateMessageAudio(
									requireTripId(),
									serverMessageId,
									appSettings.getTtsVoice(),
								)
							}.onFailure { t ->
								log.warn(AppLogger.Area.UI, "interview_server_tts_regen_fail", t.message ?: "error")
							}
							log.ui("interview_server_tts_regen", "messageId=$serverMessageId")
						}
						null
					} else {
						emptyCompleteSinceMs = null
						null
					}
				}.onSuccess { file ->
					if (file != null && !done.isCompleted) done.complete(file)
				}
				delay(1_500)
			}
		}
		try {
			done.await()
		} finally {
			// Stops polling once a clip arrives or the caller is cancelled.
			pollJob.cancel()
		}
	}
}
