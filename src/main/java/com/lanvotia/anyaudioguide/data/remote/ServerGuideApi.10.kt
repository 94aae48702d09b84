package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.statement.HttpResponse
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.round

@Singleton
class ServerGuideApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettingsRepository
) : GuideApi {

    private suspend fun localSpeechSpeed(): Double {
        val s = appSettings.getPlaybackSpeed().toDouble()
        // Rounds to two decimals before clamping, so 1.234 becomes 1.23 and 3.0 is capped at 2.0.
        return (round(s * 100) / 100.0).coerceIn(0.5, 2.0)
    }

    private fun extractErrorDetailFromBody(body: String, status: Int): String {
        if (body.isEmpty()) return ""
        // An HTML page instead of JSON means a proxy or gateway answered.
        if (body.startsWith("<!") || body.contains("<html", ignoreCase = true)) {
            return context.getString(R.string.api_proxy_error, status)
        }
        // Take the JSON "error" string if present, otherwise the raw body.
        val detail = Regex("\"error\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
            ?.replace("\\n", " ")
            ?: body
        // Caps the detail at 300 characters so a long raw body cannot flood the message.
        return detail.take(300)
    }

    private suspend fun formatApiError(step: String, response: HttpResponse): String {
        // Server errors (5xx) get a generic service message without the body being read.
        if (response.status.value >= 500) {
            return GuideServiceUnavailable.serviceTrouble(context)
        }
        val detail = extractErrorDetail(response)
        // An empty detail falls back to a message naming the step and status code.
        return detail.ifEmpty {
            context.getString(R.string.api_step_failed, step, response.status.value)
        }
    }

    companion object {
        /**
         * Pairs the system zone id with the current time as ISO-8601 including its offset.
         */
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }
}
