/*
 * Plays one preloaded short alert sound through a single-stream SoundPool with notification-event
 * attributes. A coroutine started at construction mirrors the guide sound mode into a volatile
 * silent flag. play() skips the sound when that flag is set, when the ringer is silent, or when
 * the notification stream volume is zero.
 */
package com.lanvotia.anyaudioguide.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Plays the short GPS alert sound, unless the guide sound mode is silent or the device
 * is muted for notifications.
 */
@Singleton
class GpsAlertPlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    appSettings: AppSettingsRepository,
) {
    @Volatile
    private var silent = false

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    /**
     * SoundPool loads asynchronously, so a play() made before loading finishes may produce no
     * sound.
     */
    private val soundId = soundPool.load(context, R.raw.gps_alert, 1)

    init {
        // Follow the guide sound mode setting for the lifetime of this singleton.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            // Until the first setting value arrives, silent stays false and alerts play.
            appSettings.guideSoundMode.collect { silent = it == GuideSoundMode.Silent }
        }
    }

    fun play() {
        if (silent) return
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) return
        // Plays at 0.85 on both channels, with priority 1, no looping and normal rate.
        soundPool.play(soundId, 0.85f, 0.85f, 1, 0, 1f)
    }
}
