package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileOutputStream
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.use

@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
) : GuideApi {

    override suspend fun downloadMediaByPublicId(publicId: String, dest: File): File {
        ensureSignedIn()
        // Trimming makes a whitespace-only id fail the check below and keeps spaces out of the URL
        // path.
        val q = publicId.trim()
        require(q.isNotEmpty()) { "publicId required" }
        // apiRoot() must end with "/", since the path is appended without a separator.
        val response = authorizedHttp.get("${auth.apiRoot()}v1/media/by-public/$q")
        if (response.status != HttpStatusCode.OK) {
            throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_media_download), response),
                response.status.value >= 500,
            )
        }
        // The parent directory must exist before FileOutputStream opens dest.
        dest.parentFile?.mkdirs()
        val input = response.bodyAsChannel().toInputStream()
        input.use { stream ->
            FileOutputStream(dest).use { output ->
                stream.copyTo(output)
            }
        }
        // Files under 512 bytes are treated as a broken download.
        if (dest.length() < 512) {
            dest.delete()
            throw ApiException(
                response.status.value,
                context.getString(R.string.api_media_download_incomplete),
                true,
            )
        }
        return dest
    }

    override suspend fun fetchMessageAudio(serverTripId: Long, serverMessageId: Long): MessageAudioResponse {
        ensureSignedIn()
        val response = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverTripId/messages/$serverMessageId/audio")
        when (response.status) {
            HttpStatusCode.OK -> Unit
            // A 401 gets a fixed session-expired message instead of the server's error text.
            HttpStatusCode.Unauthorized -> throw ApiException(
                response.status.value,
                context.getString(R.string.api_session_expired),
            )
            else -> throw ApiException(
                response.status.value,
                formatApiError(context.getString(R.string.api_step_message_audio), response),
                response.status.value >= 500,
            )
        }
        return response.call.body()
    }

    companion object {
        /** IANA zone + RFC3339-style local time with offset. */
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            val iso = now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            // The offset is printed as "+02:00" style, or "Z" for a zero offset.
            return zone.id to iso
        }
    }
}
