package com.lanvotia.anyaudioguide.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import com.lanvotia.anyaudioguide.audio.micVadSensitivity
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Every Flow here maps the whole preference store without filtering, so it re-emits on any key
 * change even when its own value is the same. Most booleans are stored as "true"/"false" strings.
 */
@Singleton
class AppSettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    val guideLanguage: Flow<GuideLanguage> =
        context.dataStore.data.map { prefs ->
            GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE])
        }

    val guideStyle: Flow<GuideStylePrefs> =
        context.dataStore.data.map { prefs ->
            GuideStylePrefs(
                length = prefs[KEY_STYLE_LENGTH] ?: 0.5f,
                funFactor = prefs[KEY_STYLE_FUN] ?: 0.5f,
                historyDepth = prefs[KEY_STYLE_HISTORY] ?: 0.5f,
                affirmation = prefs[KEY_STYLE_AFFIRMATION] ?: 0.5f,
            )
        }

    suspend fun getGuideLanguage(): GuideLanguage = guideLanguage.first()

    suspend fun getGuideStyle(): GuideStylePrefs = guideStyle.first()

    suspend fun setGuideLanguageCode(code: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_GUIDE_LANGUAGE_CODE] = code
        }
    }

    suspend fun setGuideStyle(style: GuideStylePrefs) {
        context.dataStore.edit { prefs ->
            prefs[KEY_STYLE_LENGTH] = style.length
            prefs[KEY_STYLE_FUN] = style.funFactor
            prefs[KEY_STYLE_HISTORY] = style.historyDepth
            prefs[KEY_STYLE_AFFIRMATION] = style.affirmation
        }
    }

    val playbackSpeed: Flow<Float> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_PLAYBACK_SPEED] ?: DEFAULT_PLAYBACK_SPEED
        }

    suspend fun getPlaybackSpeed(): Float = playbackSpeed.first()

    suspend fun setPlaybackSpeed(speed: Float) {
        context.dataStore.edit { prefs ->
            prefs[KEY_PLAYBACK_SPEED] = speed.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
        }
    }

    /** Guide narration loudness (0f..[MAX_VOLUME], neutral = [DEFAULT_VOLUME]). */
    val guideVolume: Flow<Float> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_GUIDE_VOLUME] ?: DEFAULT_VOLUME
        }

    suspend fun getGuideVolume(): Float = guideVolume.first()

    suspend fun setGuideVolume(volume: Float) {
        context.dataStore.edit { prefs ->
            prefs[KEY_GUIDE_VOLUME] = volume.coerceIn(MIN_VOLUME, MAX_VOLUME)
        }
    }

    /** Audio-cue loudness (0f..[MAX_VOLUME], neutral = [DEFAULT_VOLUME]). */
    val cueVolume: Flow<Float> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_CUE_VOLUME] ?: DEFAULT_VOLUME
        }

    suspend fun getCueVolume(): Float = cueVolume.first()

    suspend fun setCueVolume(volume: Float) {
        context.dataStore.edit { prefs ->
            prefs[KEY_CUE_VOLUME] = volume.coerceIn(MIN_VOLUME, MAX_VOLUME)
        }
    }

    /** How a tour's narration and stop-approach cue are delivered. See [GuideSoundMode]. */
    val guideSoundMode: Flow<GuideSoundMode> =
        context.dataStore.data.map { prefs ->
            GuideSoundMode.fromPersisted(prefs[KEY_GUIDE_SOUND_MODE])
        }

    suspend fun setGuideSoundMode(mode: GuideSoundMode) {
        context.dataStore.edit { prefs ->
            prefs[KEY_GUIDE_SOUND_MODE] = mode.persistValue
        }
    }

    /** App-wide UI text scale: 0.85 / 1.0 / 1.15 steps. */
    val uiScale: Flow<Float> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_UI_SCALE] ?: DEFAULT_UI_SCALE
        }

    /** The stored UI scale snapped to one of [UI_SCALE_STEPS]. */
    val uiScaleChoice: Flow<Float> =
        context.dataStore.data.map { prefs ->
            normalizeUiScale(prefs[KEY_UI_SCALE] ?: DEFAULT_UI_SCALE)
        }

    suspend fun getUiScale(): Float = uiScale.first()

    suspend fun setUiScale(scale: Float) {
        // Snapped before storing, so uiScale and uiScaleChoice agree for values written here.
        context.dataStore.edit { prefs -> prefs[KEY_UI_SCALE] = normalizeUiScale(scale) }
    }

    /**
     * Preferred microphone (audio-input) device key. [AUDIO_IO_AUTO] (the default) means
     * no preference: use the system's own routing.
     */
    val preferredAudioInput: Flow<String> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_PREFERRED_AUDIO_INPUT] ?: AUDIO_IO_AUTO
        }

    /**
     * Preferred speaker/headphone (audio-output) device key. [AUDIO_IO_AUTO] (the default)
     * means no preference.
     */
    val preferredAudioOutput: Flow<String> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_PREFERRED_AUDIO_OUTPUT] ?: AUDIO_IO_AUTO
        }

    suspend fun setPreferredAudioInput(key: String) {
        context.dataStore.edit { prefs -> prefs[KEY_PREFERRED_AUDIO_INPUT] = key }
    }

    suspend fun setPreferredAudioOutput(key: String) {
        context.dataStore.edit { prefs -> prefs[KEY_PREFERRED_AUDIO_OUTPUT] = key }
    }

    /**
     * Android TTS voice name for narration, or `null` to use the device default voice.
     * Once the pick is scoped to a language ([KEY_TTS_VOICE_BY_LANGUAGE]), it applies only
     * while that language is the guide language.
     */
    val ttsVoice: Flow<String?> =
        context.dataStore.data.map { prefs ->
            val scopedTo = prefs[KEY_TTS_VOICE_BY_LANGUAGE]
            val code = GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE]).code
            // A voice scoped to a different language is hidden rather than applied. A blank stored
            // name also counts as no pick, which means the device default voice.
            if (scopedTo != null && scopedTo != code) null else prefs[KEY_TTS_VOICE]?.ifBlank { null }
        }

    suspend fun getTtsVoice(): String? = ttsVoice.first()

    /** Human-readable name of the selected TTS voice, kept for display. */
    val ttsVoiceLabel: Flow<String?> =
        context.dataStore.data.map { prefs ->
            val scopedTo = prefs[KEY_TTS_VOICE_BY_LANGUAGE]
            val code = GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE]).code
            // Follows the same scoping rule as ttsVoice, so the label never shows a voice that
            // isn't in effect.
            if (scopedTo != null && scopedTo != code) null else prefs[KEY_TTS_VOICE_LABEL]?.ifBlank { null }
        }

    suspend fun getTtsVoiceLabel(): String? = ttsVoiceLabel.first()

    /** Caches the server voice names per language. No-op for an empty map, so a failed
     * voice fetch can't wipe a previously cached value. */
    suspend fun cacheServerVoices(effective: Map<String, String?>) {
        // Also returns before opening an edit when the map is empty, so nothing is written.
        if (effective.isEmpty()) return
        context.dataStore.edit { prefs ->
            GuideLanguages.all.forEach { lang ->
                effective[lang.code]?.takeIf { it.isNotBlank() }?.let {
                    // Only codes in GuideLanguages.options are written, and blank names are
                    // skipped. Entries for other codes are ignored, and languages missing from the
                    // map keep their cached name.
                    prefs[stringPreferencesKey("server_voice_${lang.code}")] = it
                }
            }
        }
    }

    suspend fun setTtsVoice(voice: String?, label: String? = null) {
        context.dataStore.edit { prefs ->
            if (voice.isNullOrBlank()) {
                prefs.remove(KEY_TTS_VOICE)
                prefs.remove(KEY_TTS_VOICE_LABEL)
            } else {
                prefs[KEY_TTS_VOICE] = voice
                // A new voice without a label removes the old label instead of keeping one that
                // described another voice.
                if (label.isNullOrBlank()) prefs.remove(KEY_TTS_VOICE_LABEL) else prefs[KEY_TTS_VOICE_LABEL] = label
            }
            // A scoped pick follows the current guide language.
            if (prefs[KEY_TTS_VOICE_BY_LANGUAGE] != null) {
                prefs[KEY_TTS_VOICE_BY_LANGUAGE] = GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE]).code
            }
        }
    }

    suspend fun setTtsVoiceLabel(label: String) {
        val shown = label.trim()
        // A blank or whitespace-only label is ignored instead of clearing the stored one.
        if (shown.isEmpty()) return
        context.dataStore.edit { prefs ->
            val scopedTo = prefs[KEY_TTS_VOICE_BY_LANGUAGE]
            // A voice scoped to another language keeps its scope and label, so it stays hidden.
            if (scopedTo != null && scopedTo != GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE]).code) return@edit
            prefs[KEY_TTS_VOICE_LABEL] = shown
            if (prefs[KEY_TTS_VOICE_BY_LANGUAGE] != null) {
                // Keeps the scope on the current guide language, as setTtsVoice does.
                prefs[KEY_TTS_VOICE_BY_LANGUAGE] = GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE]).code
            }
        }
    }

    /** JSON array describing the device's selectable voices for a language code. */
    suspend fun getVoiceCatalogJson(language: String): String? {
        // Normalised through the same lookup as the writer, so reads and writes for a language hit
        // the same key.
        val code = GuideLanguages.fromCode(language).code
        return context.dataStore.data
            .map { prefs -> prefs[stringPreferencesKey("tts_voice_catalog_$code")] }
            .first()
            ?.ifBlank { null }
    }

    /** Caches the installed Android TTS voices for a language. */
    suspend fun setVoiceCatalogJson(language: String, catalogJson: String) {
        val shown = catalogJson.trim()
        // A blank catalog never overwrites a cached one.
        if (shown.isEmpty()) return
        val code = GuideLanguages.fromCode(language).code
        context.dataStore.edit { prefs ->
            prefs[stringPreferencesKey("tts_voice_catalog_$code")] = shown
        }
    }

    /**
     * Turns on per-language TTS voice scoping. An existing unscoped pick is assigned to
     * the current guide language.
     */
    suspend fun enableLanguageScopedTtsVoice() {
        // Sets the scope only when none exists, so calling this again never moves an existing
        // scope to the current language.
        context.dataStore.edit { prefs ->
            if (prefs[KEY_TTS_VOICE_BY_LANGUAGE] == null) {
                prefs[KEY_TTS_VOICE_BY_LANGUAGE] = GuideLanguages.fromCode(prefs[KEY_GUIDE_LANGUAGE_CODE]).code
            }
        }
    }

    /** Hands-free voice questions on by default for newly created tours. */
    val handsFreeDefault: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_HANDS_FREE_DEFAULT] == "true"
        }

    /**
     * While hands-free voice Q&A opens the microphone, pause other apps' sound so it
     * doesn't talk over the guide. Defaults to true.
     */
    val handsFreePausesExternalMedia: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_HANDS_FREE_PAUSES_EXTERNAL_MEDIA] != "false"
        }

    suspend fun isHandsFreePausesExternalMedia(): Boolean = handsFreePausesExternalMedia.first()

    /** Whether the next Spotify link should force a fresh login. */
    suspend fun isSpotifyForceReauth(): Boolean =
        context.dataStore.data.first()[KEY_SPOTIFY_FORCE_REAUTH] == "true"

    suspend fun setSpotifyForceReauth(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            if (enabled) prefs[KEY_SPOTIFY_FORCE_REAUTH] = "true" else prefs.remove(KEY_SPOTIFY_FORCE_REAUTH)
        }
    }

    val spotifyForceReauth: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_SPOTIFY_FORCE_REAUTH] == "true"
        }

    /**
     * True whenever the force-reauth flag is unset.
     */
    val spotifyLinked: Flow<Boolean> = spotifyForceReauth.map { it.not() }

    /** Spoken wake-phrase activation for hands-free (default off). */
    val handsFreeWakePhrase: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_HANDS_FREE_WAKE_PHRASE] == "true"
        }

    suspend fun isHandsFreeWakePhrase(): Boolean = handsFreeWakePhrase.first()

    suspend fun setHandsFreeWakePhrase(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            if (enabled) prefs[KEY_HANDS_FREE_WAKE_PHRASE] = "true"
            else prefs.remove(KEY_HANDS_FREE_WAKE_PHRASE)
        }
    }

    suspend fun setHandsFreeDefault(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_HANDS_FREE_DEFAULT] = enabled.toString()
        }
    }

    suspend fun setHandsFreePausesExternalMedia(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_HANDS_FREE_PAUSES_EXTERNAL_MEDIA] = enabled.toString()
        }
    }

    /** The trip id to resume the guide for, or 0 when none. */
    val resumeGuideTripId: Flow<Long> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_RESUME_GUIDE_TRIP_ID]?.toLongOrNull() ?: 0L
        }

    suspend fun getResumeGuideTripId(): Long = resumeGuideTripId.first()

    /** Stores (or clears, when [tripId] is null or not positive) the resume guide trip id. */
    suspend fun setResumeGuideTripId(tripId: Long?) {
        context.dataStore.edit { prefs ->
            if (tripId == null || tripId <= 0L) prefs.remove(KEY_RESUME_GUIDE_TRIP_ID)
            else prefs[KEY_RESUME_GUIDE_TRIP_ID] = tripId.toString()
        }
    }

    /** Quiet time (ms) that ends a hands-free question (silence after you stop talking). */
    val handsFreeSilenceMs: Flow<Long> =
        context.dataStore.data.map { prefs ->
            normalizeHandsFreeSilenceMs(prefs[KEY_HANDS_FREE_SILENCE_MS]?.toLongOrNull() ?: 4000L)
        }

    suspend fun getHandsFreeSilenceMs(): Long = handsFreeSilenceMs.first()

    suspend fun setHandsFreeSilenceMs(ms: Long) {
        context.dataStore.edit { prefs ->
            prefs[KEY_HANDS_FREE_SILENCE_MS] =
                normalizeHandsFreeSilenceMs(ms).toString()
        }
    }

    val speechAboveAmbient: Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_SPEECH_ABOVE_AMBIENT] ?: 0
        }

    val speechAboveFloor: Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_SPEECH_ABOVE_FLOOR] ?: 0
        }

    suspend fun getSpeechAboveAmbient(): Int = speechAboveAmbient.first()

    suspend fun getSpeechAboveFloor(): Int = speechAboveFloor.first()

    /**
     * Bundle the two VAD tuning keys into a single picker-facing level. Changing this
     * sets both values together.
     */
    val micVadSensitivity: Flow<MicVadSensitivity> =
        combine(speechAboveAmbient, speechAboveFloor) { ambient, floor ->
            micVadSensitivity(ambient, floor)
        }

    suspend fun setMicVadSensitivity(level: MicVadSensitivity) {
        // Both VAD values go in one edit, so the store never holds one level's ambient value with
        // another level's floor value.
        context.dataStore.edit { prefs ->
            prefs[KEY_SPEECH_ABOVE_AMBIENT] = level.speechAboveAmbient
            prefs[KEY_SPEECH_ABOVE_FLOOR] = level.speechAboveFloor
        }
    }

    suspend fun setSpeechAboveAmbient(value: Int) {
        context.dataStore.edit { prefs -> prefs[KEY_SPEECH_ABOVE_AMBIENT] = value }
    }

    suspend fun setSpeechAboveFloor(value: Int) {
        context.dataStore.edit { prefs -> prefs[KEY_SPEECH_ABOVE_FLOOR] = value }
    }

    /** GPS-anchored stop detection (on by default). */
    val gpsEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_GPS_ENABLED] != "false" }

    suspend fun isGpsEnabled(): Boolean = gpsEnabled.first()

    /** Alerts for approaching tour stops (default on). */
    val approachingStopAlertsEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_APPROACHING_STOP_ALERTS_ENABLED] != "false"
        }

    /** Interesting-places-near-you alerts (default on). */
    val nearbyPoiAlertsEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_NEARBY_POI_ALERTS_ENABLED] != "false"
        }

    /** Notify when async guide narration has finished (default on). */
    val guideReadyNotificationsEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_GUIDE_READY_NOTIFICATIONS_ENABLED] != "false"
        }

    suspend fun isGuideReadyNotificationsEnabled(): Boolean = guideReadyNotificationsEnabled.first()

    /** Any approach alert (stop or nearby place) enabled. */
    val approachAlertsEnabled: Flow<Boolean> =
        combine(approachingStopAlertsEnabled, nearbyPoiAlertsEnabled) { stopAlerts, poiAlerts ->
            stopAlerts || poiAlerts
        }

    suspend fun isApproachAlertsEnabled(): Boolean = approachAlertsEnabled.first()

    /**
     * Anything but "false", including an absent key, counts as on.
     */
    val showMyLocationOnMap: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_SHOW_MY_LOCATION_ON_MAP] != "false" }

    val approachStopLeadMinutes: Flow<Int> =
        context.dataStore.data.map { prefs ->
            (prefs[KEY_APPROACH_STOP_LEAD_MINUTES] ?: DEFAULT_APPROACH_STOP_LEAD_MINUTES)
                .coerceIn(MIN_LEAD_MINUTES, MAX_LEAD_MINUTES)
        }

    suspend fun getApproachStopLeadMinutes(): Int = approachStopLeadMinutes.first()

    val poiLeadMinutes: Flow<Int> =
        context.dataStore.data.map { prefs ->
            (prefs[KEY_POI_LEAD_MINUTES] ?: DEFAULT_POI_LEAD_MINUTES)
                .coerceIn(MIN_LEAD_MINUTES, MAX_LEAD_MINUTES)
        }

    suspend fun getPoiLeadMinutes(): Int = poiLeadMinutes.first()

    suspend fun setGpsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_GPS_ENABLED] = enabled.toString() }
    }

    /** Convenience setter for both approach alert preferences. */
    suspend fun setApproachAlertsEnabled(enabled: Boolean) {
        // Sets both alert keys in one edit. approachAlertsEnabled then reads true exactly when
        // enabled is true.
        context.dataStore.edit { prefs ->
            prefs[KEY_APPROACHING_STOP_ALERTS_ENABLED] = enabled.toString()
            prefs[KEY_NEARBY_POI_ALERTS_ENABLED] = enabled.toString()
        }
    }

    suspend fun setApproachingStopAlertsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_APPROACHING_STOP_ALERTS_ENABLED] = enabled.toString()
        }
    }

    suspend fun setNearbyPoiAlertsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_NEARBY_POI_ALERTS_ENABLED] = enabled.toString()
        }
    }

    suspend fun setGuideReadyNotificationsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_GUIDE_READY_NOTIFICATIONS_ENABLED] = enabled.toString()
        }
    }

    suspend fun setShowMyLocationOnMap(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_SHOW_MY_LOCATION_ON_MAP] = enabled.toString()
        }
    }

    suspend fun setApproachStopLeadMinutes(minutes: Int) {
        context.dataStore.edit { prefs ->
            prefs[KEY_APPROACH_STOP_LEAD_MINUTES] = minutes.coerceIn(MIN_LEAD_MINUTES, MAX_LEAD_MINUTES)
        }
    }

    suspend fun setPoiLeadMinutes(minutes: Int) {
        context.dataStore.edit { prefs ->
            prefs[KEY_POI_LEAD_MINUTES] = minutes.coerceIn(MIN_LEAD_MINUTES, MAX_LEAD_MINUTES)
        }
    }

    /** Morning reminder (default off; user opts in from Settings). */
    val morningReminderEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_MORNING_REMINDER] == "true" }

    suspend fun setMorningReminderEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_MORNING_REMINDER] = enabled.toString() }
    }

    /** Evening reminder (default off; user opts in from Settings). */
    val eveningReminderEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_EVENING_REMINDER] == "true" }

    suspend fun setEveningReminderEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_EVENING_REMINDER] = enabled.toString() }
    }

    /** ISO local-date of the last post of the given reminder kind, to dedupe same-day fires. */
    suspend fun reminderLastFiredLocalDate(kind: String): String? =
        context.dataStore.data.first()[reminderFiredKey(kind)]

    suspend fun markReminderFired(kind: String, localDate: String) {
        context.dataStore.edit { prefs -> prefs[reminderFiredKey(kind)] = localDate }
    }

    private fun reminderFiredKey(kind: String) =
        if (kind == "evening") KEY_EVENING_REMINDER_LAST_DATE else KEY_MORNING_REMINDER_LAST_DATE

    val activeTourCleared: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_ACTIVE_TOUR_CLEARED] == "true" }

    suspend fun isActiveTourCleared(): Boolean = activeTourCleared.first()

    suspend fun setActiveTourCleared(cleared: Boolean) {
        context.dataStore.edit { prefs ->
            if (cleared) prefs[KEY_ACTIVE_TOUR_CLEARED] = "true" else prefs.remove(KEY_ACTIVE_TOUR_CLEARED)
        }
    }

    /**
     * The tour the user explicitly chose for the home screen, or null if untouched.
     * Stored as the local id plus the server id and `createdAt` (each only when positive).
     */
    suspend fun getActiveTripChoice(): ActiveTripChoice? {
        val prefs = context.dataStore.data.first()
        // Without a positive local id there is no choice. Server id and createdAt become null when
        // absent or not positive.
        val localId = prefs[KEY_ACTIVE_TRIP_LOCAL_ID]?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        return ActiveTripChoice(
            localId = localId,
            serverId = prefs[KEY_ACTIVE_TRIP_SERVER_ID]?.toLongOrNull()?.takeIf { it > 0L },
            createdAt = prefs[KEY_ACTIVE_TRIP_CREATED_AT]?.toLongOrNull()?.takeIf { it > 0L },
        )
    }

    /** null [localId] clears the choice (back to the automatic default). */
    suspend fun setActiveTripChoice(localId: Long?, serverId: Long?, createdAt: Long?) {
        context.dataStore.edit { prefs ->
            if (localId == null || localId <= 0L) {
                prefs.remove(KEY_ACTIVE_TRIP_LOCAL_ID)
                prefs.remove(KEY_ACTIVE_TRIP_SERVER_ID)
                prefs.remove(KEY_ACTIVE_TRIP_CREATED_AT)
            } else {
                prefs[KEY_ACTIVE_TRIP_LOCAL_ID] = localId.toString()
                if (serverId != null && serverId > 0L) {
                    prefs[KEY_ACTIVE_TRIP_SERVER_ID] = serverId.toString()
                } else {
                    prefs.remove(KEY_ACTIVE_TRIP_SERVER_ID)
                }
                if (createdAt != null && createdAt > 0L) {
                    prefs[KEY_ACTIVE_TRIP_CREATED_AT] = createdAt.toString()
                } else {
                    prefs.remove(KEY_ACTIVE_TRIP_CREATED_AT)
                }
            }
            // Records that a choice has been made (clearing counts as one).
            prefs[KEY_ACTIVE_TRIP_CHOICE_KNOWN] = "true"
        }
    }

    /** True once the user has made a Home-screen choice (cleared counts as a choice). */
    suspend fun isActiveTripChoiceKnown(): Boolean =
        context.dataStore.data.first()[KEY_ACTIVE_TRIP_CHOICE_KNOWN] == "true"

    /**
     * Preference: show the "delete downloaded audio" button on the downloaded-audio
     * screen. Default off; the button stays hidden until the user opts in.
     */
    val showDeleteAudioButton: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_SHOW_DELETE_AUDIO] == "true"
        }

    suspend fun isShowDeleteAudioButton(): Boolean = showDeleteAudioButton.first()

    suspend fun setShowDeleteAudioButton(show: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_SHOW_DELETE_AUDIO] = show.toString() }
    }

    /** Opt-in: persist on-device logs. Off by default. */
    val persistOnDeviceLogs: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_PERSIST_ON_DEVICE_LOGS] == "true" }

    suspend fun isPersistOnDeviceLogs(): Boolean = persistOnDeviceLogs.first()

    /** The raw stored value of the persist-logs preference, or null if never set. */
    suspend fun persistOnDeviceLogsSaved(): String? =
        context.dataStore.data.map { prefs -> prefs[KEY_PERSIST_ON_DEVICE_LOGS] }.first()

    suspend fun setPersistOnDeviceLogs(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_PERSIST_ON_DEVICE_LOGS] = enabled.toString() }
    }

    /**
     * Only the exact string "true" counts as on. Absent means off.
     */
    val brandMapStyle: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_BRAND_MAP_STYLE] == "true" }

    suspend fun setBrandMapStyle(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_BRAND_MAP_STYLE] = enabled.toString() }
    }

    val showGooglePlaces: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[KEY_SHOW_GOOGLE_PLACES] == "true" }

    suspend fun setShowGooglePlaces(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_SHOW_GOOGLE_PLACES] = enabled.toString() }
    }

    /**
     * How many chat history messages to load per batch when opening a trip chat.
     * Default [DEFAULT_CHAT_INITIAL_MESSAGE_LIMIT].
     */
    val chatInitialMessageLimit: Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[KEY_CHAT_INITIAL_MESSAGE_LIMIT]?.toIntOrNull()
                ?: DEFAULT_CHAT_INITIAL_MESSAGE_LIMIT
        }

    suspend fun getChatInitialMessageLimit(): Int = chatInitialMessageLimit.first()

    /**
     * Per-trip host↔cloud (in-sync) preference, keyed by the local trip id. Null means the
     * user has never made a choice for this trip and the caller should fall back to its own
     * default. Persisted as `localTripId=0`/`localTripId=1` tokens in a string set.
     */
    suspend fun getHostInsyncPreference(localTripId: Long): Boolean? {
        // Non-positive ids never have a stored token, since the setter ignores them too.
        if (localTripId <= 0L) return null
        val entries = context.dataStore.data.first()[KEY_HOST_INSYNC_BY_TRIP].orEmpty()
        // The trailing '=' keeps trip 1 from matching a token for trip 12.
        val prefix = "$localTripId="
        val match = entries.firstOrNull { it.startsWith(prefix) } ?: return null
        // Accepts "true"/"false" as well as the "1"/"0" the setter writes. Any other value reads
        // as undecided.
        return when (match.removePrefix(prefix)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }

    suspend fun setHostInsyncPreference(localTripId: Long, enabled: Boolean) {
        if (localTripId <= 0L) return
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_HOST_INSYNC_BY_TRIP].orEmpty()
            val prefix = "$localTripId="
            // Drops every existing token for the trip before adding the new one, so each trip
            // keeps at most one token and firstOrNull finds the current value.
            val without = current.filterNot { it.startsWith(prefix) }.toSet()
            prefs[KEY_HOST_INSYNC_BY_TRIP] = without + "$localTripId=${if (enabled) 1 else 0}"
        }
    }

    /**
     * Per-trip live location share preference. Mirrors [KEY_HOST_INSYNC_BY_TRIP]'s
     * `localTripId=1|0` token-set storage. Null means the user hasn't decided yet and the
     * caller falls back to a default.
     */
    suspend fun getShareLocationPreference(localTripId: Long): Boolean? {
        if (localTripId <= 0L) return null
        val entries = context.dataStore.data.first()[KEY_SHARE_LOCATION_BY_TRIP].orEmpty()
        val prefix = "$localTripId="
        val match = entries.firstOrNull { it.startsWith(prefix) } ?: return null
        return when (match.removePrefix(prefix)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }

    suspend fun setShareLocationPreference(localTripId: Long, enabled: Boolean) {
        if (localTripId <= 0L) return
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_SHARE_LOCATION_BY_TRIP].orEmpty()
            val prefix = "$localTripId="
            // Same one-token-per-trip rule as the host-in-sync set.
            val without = current.filterNot { it.startsWith(prefix) }.toSet()
            prefs[KEY_SHARE_LOCATION_BY_TRIP] = without + "$localTripId=${if (enabled) 1 else 0}"
        }
    }

    /** One-time coach-mark flags (walkthrough, per-screen tips). Absent = not yet seen. */
    suspend fun isCoachFlag(key: Preferences.Key<String>): Boolean =
        context.dataStore.data.first()[key] == "true"

    suspend fun setCoachFlag(key: Preferences.Key<String>) {
        context.dataStore.edit { prefs -> prefs[key] = "true" }
    }

    /**
     * Sets the walkthrough-seen coach flag; repeated calls set the same key.
     */
    suspend fun markWalkthroughSeen() {
        setCoachFlag(KEY_WALKTHROUGH_SEEN)
    }

    /** A dismissed walkthrough counts as seen, so it is not offered again. */
    suspend fun dismissWalkthroughCoach() {
        setCoachFlag(KEY_WALKTHROUGH_SEEN)
    }

    /** Records that the review prompt was shown; [noteAppOpenForReview] answers false from then on. */
    suspend fun markReviewPrompted() {
        setCoachFlag(KEY_REVIEW_ASKED)
    }

    /** Clear the one-time review-prompt state so the review flow can run again. */
    suspend fun resetOneTimePrompts() {
        context.dataStore.edit { prefs ->
            ONE_TIME_PROMPT_KEYS.forEach { prefs.remove(it) }
        }
    }

    /**
     * Record that the app was opened today and report whether the app was also opened
     * yesterday (consecutive open days). Always false once [KEY_REVIEW_ASKED] is set.
     */
    suspend fun noteAppOpenForReview(): Boolean {
        val today = LocalDate.now()
        val todayStr = today.toString()
        val yesterdayStr = today.minusDays(1).toString()
        // Only the first call of a calendar day writes anything. Later calls that day answer from
        // the stored previous date, so the result stays the same all day.
        val prefs = context.dataStore.data.first()
        if (prefs[KEY_REVIEW_ASKED] == "true") return false
        val last = prefs[KEY_APP_OPEN_DATE]
        // Same-day reopen: nothing is rewritten, so the stored pair still describes today's first
        // open.
        if (last == todayStr) {
            return prefs[KEY_APP_OPEN_PREVIOUS_DATE] == yesterdayStr
        }
        context.dataStore.edit { p ->
            p[KEY_APP_OPEN_PREVIOUS_DATE] = last ?: ""
            p[KEY_APP_OPEN_DATE] = todayStr
        }
        // Measured against the last open before today. For example, an open on the 5th after one
        // on the 4th returns true, and after one on the 3rd it returns false.
        return last == yesterdayStr
    }

    companion object {
        const val AUDIO_IO_AUTO = "auto"
        const val DEFAULT_PLAYBACK_SPEED = 1.0f
        const val MIN_PLAYBACK_SPEED = 0.5f
        const val MAX_PLAYBACK_SPEED = 2.0f

        /** Neutral level for guide/cue volume sliders (1.0 = no level adjustment). */
        const val DEFAULT_VOLUME = 1.0f
        /**
         * Guide and cue volume share this 0..2 range.
         */
        const val MIN_VOLUME = 0f
        const val MAX_VOLUME = 2f

        const val DEFAULT_UI_SCALE = 1.0f
        const val MIN_UI_SCALE = 0.85f
        const val MAX_UI_SCALE = 1.15f

        /** Discrete app-wide text-scale steps. */
        val UI_SCALE_STEPS = floatArrayOf(MIN_UI_SCALE, DEFAULT_UI_SCALE, MAX_UI_SCALE)

        /** Snaps [scale] to the nearest of [UI_SCALE_STEPS]. */
        fun normalizeUiScale(scale: Float): Float {
            // Starts at the neutral step, so NaN or an infinite input, whose distances are never
            // below Float.MAX_VALUE, returns 1.0 instead of an end step.
            var best = DEFAULT_UI_SCALE
            var bestDist = Float.MAX_VALUE
            for (step in UI_SCALE_STEPS) {
                val d = abs(scale - step)
                // A strict comparison means a tie keeps the earlier entry of UI_SCALE_STEPS. For
                // example, 0.9 is 0.05 from 0.85 and 0.10 from 1.0, so it snaps to 0.85, and 1.2
                // snaps to 1.15.
                if (d < bestDist) {
                    bestDist = d
                    best = step
                }
            }
            return best
        }

        /** Clamps to 2..8 s and rounds to the nearest whole second. */
        fun normalizeHandsFreeSilenceMs(ms: Long): Long {
            val min = 2000L
            val max = 8000L
            val clamped = ms.coerceIn(min, max)
            // Clamps to 2000..8000 first, then adding 500 before the integer division rounds half
            // up to whole seconds. For example, 3499 becomes 3999 / 1000 = 3, so 3000 ms, and 3500
            // becomes 4000 / 1000 = 4, so 4000 ms. 8000 becomes 8500 / 1000 = 8, so the result
            // never leaves 2000..8000.
            return ((500L + clamped) / 1000L).coerceIn(min / 1000L, max / 1000L) * 1000L
        }

        const val DEFAULT_APPROACH_STOP_LEAD_MINUTES = 15
        const val DEFAULT_POI_LEAD_MINUTES = 30
        const val MIN_LEAD_MINUTES = 5
        const val MAX_LEAD_MINUTES = 60
        const val DEFAULT_CHAT_INITIAL_MESSAGE_LIMIT = 40

        /** Suffix for per-key one-time "seen" flags (walkthrough, per-screen tips). */
        const val ONE_TIME_SEEN_SUFFIX = "_seen"

        /** Feature flag: brand map style for map pins (default off). */
        val KEY_BRAND_MAP_STYLE = stringPreferencesKey("brand_map_style")

        /** Feature flag: show Google Places pins on the map (default off). */
        val KEY_SHOW_GOOGLE_PLACES = stringPreferencesKey("show_google_places")

        /** ISO local-date of the last morning/evening reminder post (dedupes same-day fires). */
        val KEY_MORNING_REMINDER_LAST_DATE = stringPreferencesKey("morning_reminder_last_local_date")
        val KEY_EVENING_REMINDER_LAST_DATE = stringPreferencesKey("evening_reminder_last_local_date")

        /** True once the review prompt has been shown. */
        val KEY_REVIEW_ASKED = stringPreferencesKey("review_asked")

        /** Date of the most recent app opening and the one before it (ISO yyyy-MM-dd). */
        val KEY_APP_OPEN_DATE = stringPreferencesKey("app_open_date")
        val KEY_APP_OPEN_PREVIOUS_DATE = stringPreferencesKey("app_open_previous_date")

        /** Keys cleared by [resetOneTimePrompts]. */
        val ONE_TIME_PROMPT_KEYS = listOf(
            KEY_REVIEW_ASKED,
            KEY_APP_OPEN_DATE,
            KEY_APP_OPEN_PREVIOUS_DATE,
        )

        val KEY_GUIDE_LANGUAGE_CODE = stringPreferencesKey("guide_language_code")

        val KEY_STYLE_LENGTH = floatPreferencesKey("guide_style_length")
        val KEY_STYLE_FUN = floatPreferencesKey("guide_style_fun")
        val KEY_STYLE_HISTORY = floatPreferencesKey("guide_style_history")
        val KEY_STYLE_AFFIRMATION = floatPreferencesKey("guide_style_affirmation")

        val KEY_PLAYBACK_SPEED = floatPreferencesKey("playback_speed")
        val KEY_GUIDE_VOLUME = floatPreferencesKey("guide_volume")
        val KEY_CUE_VOLUME = floatPreferencesKey("cue_volume")

        /** Guide-sound mode, stored as [GuideSoundMode]'s stored value. */
        val KEY_GUIDE_SOUND_MODE = stringPreferencesKey("guide_sound_mode")
        val KEY_UI_SCALE = floatPreferencesKey("ui_scale")

        /** Android TTS voice name for narration. Absent = the device default voice. */
        val KEY_TTS_VOICE = stringPreferencesKey("tts_voice")
        /** Human-readable label of [KEY_TTS_VOICE]'s voice, shown in Settings. */
        val KEY_TTS_VOICE_LABEL = stringPreferencesKey("tts_voice_label")
        /** Language code that [KEY_TTS_VOICE]/[KEY_TTS_VOICE_LABEL] belong to.
         *  Absent = the pick applies to every language. */
        val KEY_TTS_VOICE_BY_LANGUAGE = stringPreferencesKey("tts_voice_by_language")

        val KEY_HANDS_FREE_DEFAULT = stringPreferencesKey("hands_free_default")

        /** Pause other apps' media while the hands-free mic is open (default on). */
        val KEY_HANDS_FREE_PAUSES_EXTERNAL_MEDIA =
            stringPreferencesKey("hands_free_pauses_external_media")

        /** Spoken wake-phrase preference (default off). */
        val KEY_HANDS_FREE_WAKE_PHRASE = stringPreferencesKey("hands_free_wake_phrase")
        val KEY_SPOTIFY_FORCE_REAUTH = stringPreferencesKey("spotify_force_reauth")

        /** Preferred mic key, or [AUDIO_IO_AUTO] for system routing. */
        val KEY_PREFERRED_AUDIO_INPUT = stringPreferencesKey("preferred_audio_input")

        /** Preferred speaker key, or [AUDIO_IO_AUTO] for system routing. */
        val KEY_PREFERRED_AUDIO_OUTPUT = stringPreferencesKey("preferred_audio_output")

        /** Trip id to resume the guide for (string; absent = none). */
        val KEY_RESUME_GUIDE_TRIP_ID = stringPreferencesKey("resume_guide_trip_id")

        val KEY_HANDS_FREE_SILENCE_MS = stringPreferencesKey("hands_free_silence_ms")

        /** VAD tuning: how far speech must rise above the ambient level. */
        val KEY_SPEECH_ABOVE_AMBIENT = intPreferencesKey("speech_above_ambient")

        /** VAD tuning: absolute level speech must exceed. */
        val KEY_SPEECH_ABOVE_FLOOR = intPreferencesKey("speech_above_floor")

        /** GPS-anchored stop detection. Default on. */
        val KEY_GPS_ENABLED = stringPreferencesKey("gps_enabled")

        /** Nearby-stop approach alerts. */
        val KEY_APPROACH_ALERTS_ENABLED = stringPreferencesKey("approach_alerts_enabled")
        val KEY_APPROACHING_STOP_ALERTS_ENABLED =
            stringPreferencesKey("approaching_stop_alerts_enabled")
        val KEY_NEARBY_POI_ALERTS_ENABLED = stringPreferencesKey("nearby_poi_alerts_enabled")

        /** "Your guide is ready" notifications (default on). */
        val KEY_GUIDE_READY_NOTIFICATIONS_ENABLED =
            stringPreferencesKey("guide_ready_notifications_enabled")
        val KEY_SHOW_MY_LOCATION_ON_MAP = stringPreferencesKey("show_my_location_on_map")

        /** How many minutes ahead we alert for a tour stop / nearby place. */
        val KEY_APPROACH_STOP_LEAD_MINUTES = intPreferencesKey("approach_stop_lead_minutes")
        val KEY_POI_LEAD_MINUTES = intPreferencesKey("poi_lead_minutes")
        val KEY_MORNING_REMINDER = stringPreferencesKey("morning_reminder")
        val KEY_EVENING_REMINDER = stringPreferencesKey("evening_reminder")
        val KEY_ACTIVE_TOUR_CLEARED = stringPreferencesKey("active_tour_cleared")
        val KEY_ACTIVE_TRIP_LOCAL_ID = stringPreferencesKey("active_trip_local_id")
        val KEY_ACTIVE_TRIP_SERVER_ID = stringPreferencesKey("active_trip_server_id")
        val KEY_ACTIVE_TRIP_CREATED_AT = stringPreferencesKey("active_trip_created_at")
        val KEY_ACTIVE_TRIP_CHOICE_KNOWN = stringPreferencesKey("active_trip_choice_known")
        val KEY_SHOW_DELETE_AUDIO = stringPreferencesKey("show_delete_audio_button")
        val KEY_PERSIST_ON_DEVICE_LOGS = stringPreferencesKey("persist_on_device_logs")
        val KEY_CHAT_INITIAL_MESSAGE_LIMIT = stringPreferencesKey("chat_initial_message_limit")

        /** Set of "localTripId=0|1" tokens. Per-trip host↔cloud toggle. */
        val KEY_HOST_INSYNC_BY_TRIP = androidx.datastore.preferences.core.stringSetPreferencesKey("host_insync_by_trip")
        /** Set of "localTripId=0|1" tokens. Per-trip live location share preference. */
        val KEY_SHARE_LOCATION_BY_TRIP = androidx.datastore.preferences.core.stringSetPreferencesKey("share_location_by_trip")

        /** One-time tour walkthrough flag. Absent = not yet seen. */
        val KEY_WALKTHROUGH_SEEN = stringPreferencesKey("walkthrough_seen")

        /** One-time per-screen coach-mark flags. */
        val KEY_TIPS_INTERVIEW_SEEN = stringPreferencesKey("tips_interview_seen")
        val KEY_TIPS_EDIT_TOUR_SEEN = stringPreferencesKey("tips_edit_tour_seen")
        val KEY_TIPS_GUIDE_SEEN = stringPreferencesKey("tips_guide_seen")
        val KEY_TIPS_MAP_SEEN = stringPreferencesKey("tips_map_seen")
        val KEY_TIPS_SETTINGS_SEEN = stringPreferencesKey("tips_settings_seen")

        /** Per-trip navigation-app preference (package name, absent = system default). */
        internal fun preferredNavPackageKey(tripId: Long) = stringPreferencesKey("nav_pkg_$tripId")

        /** Per-trip last guide-turn GPS position, stored as "lat,lng". */
        internal fun lastGuideTurnGpsKey(tripId: Long) = stringPreferencesKey("guide_turn_gps_$tripId")
    }

    // Trips whose nav-app preference has been seen non-blank, so
    // [reloadNavPackageOnNavigate] only emits for trips that recorded a choice.
    private val navPreferenceSeen = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * tryEmit never suspends. With no collector the event is dropped, and with the single extra
     * slot already pending, a further event is dropped too.
     */
    private val _navPackageOnNavigate = MutableSharedFlow<NavPackageOnNavigate>(extraBufferCapacity = 1)
    val navPackageOnNavigate: SharedFlow<NavPackageOnNavigate> = _navPackageOnNavigate.asSharedFlow()

    suspend fun getPreferredNavPackage(tripId: Long): String? {
        if (tripId <= 0L) return null
        // One key per trip id. A removed or blank value reads as no preference.
        val pkg = context.dataStore.data.first()[preferredNavPackageKey(tripId)]
        // Kept only in memory for this singleton, so the set starts empty after a process restart
        // until a non-blank package is read or written again.
        if (!pkg.isNullOrBlank()) navPreferenceSeen.update { it + tripId }
        return pkg
    }

    suspend fun setPreferredNavPackage(tripId: Long, pkg: String?) {
        if (tripId <= 0L) return
        // Ids are never removed from the set, so a trip whose choice was later cleared still emits
        // on navigate, with a null package.
        if (!pkg.isNullOrBlank()) navPreferenceSeen.update { it + tripId }
        context.dataStore.edit { prefs ->
            if (pkg.isNullOrBlank()) prefs.remove(preferredNavPackageKey(tripId))
            else prefs[preferredNavPackageKey(tripId)] = pkg
        }
    }

    /** Re-reads the persisted preference and emits [NavPackageOnNavigate] for [tripId],
     * but only when this trip has previously recorded a choice. */
    suspend fun reloadNavPackageOnNavigate(tripId: Long): String? {
        val pkg = getPreferredNavPackage(tripId)
        // The read above runs first, so a stored non-blank choice marks the trip as seen before
        // this check, even on the first call after a restart.
        if (navPreferenceSeen.value.contains(tripId)) {
            // Carries the package just read, which may be null for a trip marked as seen.
            _navPackageOnNavigate.tryEmit(NavPackageOnNavigate(tripId, pkg))
        }
        return pkg
    }

    suspend fun getLastGuideTurnGps(tripId: Long): Pair<Double, Double>? {
        if (tripId <= 0L) return null
        val raw = context.dataStore.data.first()[lastGuideTurnGpsKey(tripId)] ?: return null
        // Anything other than exactly two comma-separated numbers reads as no position.
        val parts = raw.split(',')
        if (parts.size != 2) return null
        val lat = parts[0].toDoubleOrNull() ?: return null
        val lng = parts[1].toDoubleOrNull() ?: return null
        return lat to lng
    }

    suspend fun setLastGuideTurnGps(tripId: Long, latitude: Double, longitude: Double) {
        if (tripId <= 0L) return
        context.dataStore.edit { prefs ->
            prefs[lastGuideTurnGpsKey(tripId)] = "$latitude,$longitude"
        }
    }
}
