package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.audio.SpeechAacEncoder
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val appSettings: AppSettingsRepository,
    private val tripSync: TripSync,
    private val locationTracker: LocationTracker,
    private val json: Json,
    private val log: AppLogger,
    private val speechAacEncoder: SpeechAacEncoder,
) : GuideApi {
    companion object {
        private const val MIN_TTS_BYTES = 512L

        // Returns the device's time zone id and the current time as an ISO offset date-time.
        fun deviceTimeContext(): Pair<String, String> {
            // Read on every call, so a changed device zone shows up on the next call.
            val zone = ZoneId.systemDefault()
            // The time is taken in the same zone whose id is returned, so the offset, such as
            // +01:00 for Europe/Paris, always matches that id.
            val now = ZonedDateTime.now(zone)
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }

    override suspend fun generateTurn(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String,
        imageFile: File?,
        mediaId: Long?,
        clientTurnId: String?,
        synthesizeAudio: Boolean,
    ): GuideResponseDto? {
        // Passes every argument unchanged to the GuideApi default implementation; none of this
        // class's injected dependencies take part in the call.
        return super.generateTurn(tripId, contextPacket, runId, imageFile, mediaId, clientTurnId, synthesizeAudio)
    }

    /**
     * Reads the cached sign-in state synchronously, so it reports the last recorded state rather
     * than a fresh check.
     */
    override fun isSignedIn(): Boolean = auth.signedInCached.value
}
