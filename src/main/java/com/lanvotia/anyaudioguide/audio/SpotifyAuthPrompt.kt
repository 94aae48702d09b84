/*
 * Announces the Spotify approval notice before login. It takes the prepared clip from
 * CannedIntroPlayer, or the first scripted line for the guide language, and hands the text and
 * audio path to the newest registered presenter on the main thread. It then suspends long enough
 * for the clip to play, so anything awaiting it runs afterwards.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn

/**
 * Short spoken notice that points the user at Spotify sign-in.
 */
@Singleton
class SpotifyAuthPrompt @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) {
    interface Presenter {
        fun presentApprove(text: String, audioPath: String?)
    }

    private val presenters = CopyOnWriteArrayList<Presenter>()

    fun addPresenter(presenter: Presenter) {
        // Re-adding a presenter that is already listed neither duplicates it nor moves it to the
        // end.
        presenters.addIfAbsent(presenter)
    }

    fun removePresenter(presenter: Presenter) {
        presenters.remove(presenter)
    }

    /** Speak/show the SpotifyApprove line, then return after the clip has had time to play. */
    suspend fun announceBeforeLogin(speak: Boolean = true) {
        if (!speak) return
        val code = appSettings.getGuideLanguage().code
        val clip = cannedIntroPlayer.prepareCached(CannedIntroKind.SpotifyApprove)
        val fallback = CannedIntroScripts.scriptsFor(CannedIntroKind.SpotifyApprove, code, context)
            .firstOrNull().orEmpty()
        // The clip's text wins; with no clip and no script lines, the text is empty.
        val text = clip?.text ?: fallback
        val path = clip?.audioFile?.absolutePath
        log.ui("spotify_auth_prompt", "hasClip=${clip != null} presenters=${presenters.size}")
        // With no text, no presenter is called and only the short chat-paint pause runs.
        if (text.isBlank()) {
            delay(CHAT_PAINT_MS)
            return
        }
        withContext(Dispatchers.Main) {
            // Only the last-added presenter gets the line; with none registered, nothing is shown
            // but the waits still happen.
            presenters.lastOrNull()?.presentApprove(text = text, audioPath = path)
        }
        if (clip == null) {
            delay(CHAT_PAINT_MS)
            return
        }
        // For example, a 10 s clip waits 8000 ms, a 0.5 s clip waits 800 ms, and an unknown
        // duration waits 4000 ms.
        val waitMs = (AudioFileDuration.durationMs(clip.audioFile.absolutePath) ?: DEFAULT_WAIT_MS)
            .coerceIn(MIN_WAIT_MS, MAX_WAIT_MS)
        delay(waitMs)
    }

    companion object {
        private const val DEFAULT_WAIT_MS = 4_000L
        private const val MIN_WAIT_MS = 800L
        private const val MAX_WAIT_MS = 8_000L
        private const val CHAT_PAINT_MS = 400L
    }
}
