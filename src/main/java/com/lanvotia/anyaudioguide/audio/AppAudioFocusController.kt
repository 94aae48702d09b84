/*
 * Keeps one system audio focus request for the whole process, shared by named owners. acquire,
 * acquirePause and release change the owner sets under the instance lock. ensureFocusLocked then
 * picks the focus kind from whether any pause holder remains, and it abandons and re-requests only
 * when that kind differs from the one held. System focus changes are logged with the current
 * owners and passed to every registered listener. The private Locked helpers expect the caller to
 * hold the lock.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton

/** One process-level focus client: players take shared focus, mics/PTT take pause focus. */
@Singleton
class AppAudioFocusController @Inject constructor(
    @param:ApplicationContext context: Context,
    private val log: AppLogger,
) {
    fun interface FocusListener {
        fun onAudioFocusChange(focusChange: Int)
    }

    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Because these are sets, repeated acquires by one owner count once, and a single release
     * removes that owner.
     */
    private val owners = mutableSetOf<String>()
    /**
     * Every pause holder is also added to owners, so an empty owners set means nobody at all holds
     * focus.
     */
    private val pauseHolders = mutableSetOf<String>()
    private val listeners = CopyOnWriteArrayList<FocusListener>()

    private var focusRequest: AudioFocusRequest? = null
    /**
     * Null means no granted focus; it is compared with the target kind to skip redundant requests.
     */
    private var heldKind: SessionAudioFocus? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        val holders = synchronized(this@AppAudioFocusController) { owners.joinToString(",") }
        log.audio("audio_focus_change", "focus=$change holders=$holders")
        listeners.forEach { it.onAudioFocusChange(change) }
    }

    fun addListener(listener: FocusListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: FocusListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun acquire(owner: String) {
        owners += owner
        ensureFocusLocked(owner, reason = "acquire")
    }

    @Synchronized
    fun acquirePause(owner: String) {
        pauseHolders += owner
        owners += owner
        ensureFocusLocked(owner, reason = "acquire_pause")
    }

    @Synchronized
    fun release(owner: String) {
        val hadPause = pauseHolders.remove(owner)
        val hadOwner = owners.remove(owner)
        // An unknown owner is ignored, so a stray release cannot abandon focus that others hold.
        if (!hadPause && !hadOwner) return
        if (owners.isEmpty()) {
            pauseHolders.clear()
            abandonFocusLocked()
            heldKind = null
            log.audio("audio_focus_release", "owner=$owner abandoned=true")
            return
        }
        ensureFocusLocked(owner, reason = "release")
    }

    private fun ensureFocusLocked(owner: String, reason: String) {
        if (owners.isEmpty()) return
        val targetKind = sessionAudioFocus(pauseHolders.isNotEmpty())
        if (heldKind == targetKind) {
            log.audio("audio_focus_$reason", "owner=$owner shared=true kind=$targetKind")
            return
        }
        abandonFocusLocked()
        heldKind = null
        // If the request is denied, heldKind stays null and the next acquire or release requests
        // again.
        val granted = requestFocusLocked(targetKind)
        if (granted) heldKind = targetKind
        log.audio("audio_focus_$reason", "owner=$owner kind=$targetKind granted=$granted")
    }

    private fun requestFocusLocked(kind: SessionAudioFocus): Boolean {
        val manager = audioManager ?: return false
        val focusGain = audioFocusGain(kind)
        val builder = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(focusListener)
        // For Duck, the system does not lower the volume itself; it reports the duck to the
        // listeners so they can pause.
        if (kind == SessionAudioFocus.Duck) {
            builder.setWillPauseWhenDucked(true)
        }
        val request = builder.build()
        // Stored before requesting so a later abandon can still cancel a request that was only
        // delayed.
        focusRequest = request
        val result = manager.requestAudioFocus(request)
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        log.audio("audio_focus_request", "kind=$kind result=$result granted=$granted")
        return granted
    }

    private fun abandonFocusLocked() {
        val manager = audioManager ?: return
        focusRequest?.let { manager.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    companion object {
        const val OWNER_PLAYBACK = "playback"
        const val OWNER_RECORDER = "recorder"
        const val OWNER_HANDS_FREE_GUIDE = "hands_free_guide"
        const val OWNER_HANDS_FREE_INTERVIEW = "hands_free_interview"
    }
}
