package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto
import com.lanvotia.anyaudioguide.domain.pipeline.isBudgetExceededMessage
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ServerGuideApi @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val auth: AuthRepository,
    private val log: AppLogger,
) : GuideApi {
    companion object {
        /** Returns the device time zone id and the current local time as an ISO offset date-time. */
        fun deviceTimeContext(): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            val now = ZonedDateTime.now(zone)
            // The zone id comes with a local time that carries its offset, for example an id like
            // "Europe/Paris" with a time ending in "+01:00".
            return zone.id to now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }

    private suspend fun parseGuideResponse(response: HttpResponse, runId: String): GuideResponseDto =
        when (response.status) {
            HttpStatusCode.OK -> response.body<GuideResponseDto>().also { dto ->
                log.api(
                    runId,
                    "guide_turn_ok",
                    "type=${dto.guide_type} invalid=${dto.invalid_request}",
                )
            }
            HttpStatusCode.TooManyRequests -> rateLimited("guide/turn", response, runId)
            // A 401 carries the localized session-expired text instead of the server body.
            HttpStatusCode.Unauthorized -> {
                throw ApiException(
                    statusCode = response.status.value,
                    detail = context.getString(R.string.api_session_expired),
                )
            }
            else -> {
                // Only 5xx responses are retryable, and a 400 is marked as a content policy
                // rejection.
                throw ApiException(
                    statusCode = response.status.value,
                    detail = formatApiError(
                        context.getString(R.string.api_step_guide_turn),
                        response,
                    ),
                    canRetry = response.status.value >= 500,
                    isContentPolicyRejection = response.status.value == 400,
                )
            }
        }

    /**
     * Fetches the bearer access token so the user is known to be signed in;
     * any failure is passed on to the caller.
     */
    private suspend fun ensureSignedIn() {
        auth.bearerAccessToken()
    }

    /**
     * Always throws, so it can serve as a branch value in the status `when`. Each limit field
     * stays null when the body lacks it or it does not parse.
     */
    private suspend fun rateLimited(step: String, response: HttpResponse, runId: String): Nothing {
        // A failed body read falls back to an empty string, so a 429 still ends in an ApiException
        // rather than the read error.
        val body = runCatching { response.bodyAsText() }.getOrDefault("").trim()
        val detail = extractErrorDetailFromBody(body, response.status.value)
        val budget = isBudgetExceededMessage(detail)
        // The optional limit fields are read from the raw error body.
        val canUpgrade = Regex("""\"can_upgrade\"\s*:\s*(true|false)""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.toBooleanStrictOrNull()
        // A value too large for a Long gives null rather than an error.
        val resetInSeconds = Regex("""\"reset_in_seconds\"\s*:\s*(-?\d+)""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
        // The value may contain escaped characters; only escaped quotes are turned back into plain
        // quotes, and other escapes such as \n stay as written.
        val resetIn = Regex("""\"reset_in\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
        val billingPeriod = Regex("""\"billing_period\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
        val billingPeriodLabel = Regex("""\"billing_period_label\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
        val yearlyResetIn = Regex("""\"yearly_reset_in\"\s*:\s*\"((?:\\.|[^\"\\])*)\"""")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\\"", "\"")
        log.api(
            runId,
            if (budget) "budget_exceeded" else "rate_or_budget_limit",
            "step=$step detail=$detail can_upgrade=$canUpgrade reset_in=$resetIn billing=$billingPeriod",
        )
        // Budget limits are not retryable; plain rate limits are. A blank detail falls back to the
        // localized too-many-requests text.
        throw ApiException(
            statusCode = response.status.value,
            detail = when {
                // The allowance check must come before the general budget branch, or every budget
                // case would map to the daily code.
                budget && detail.contains("aether_allowance_exceeded") ->
                    "aether_allowance_exceeded"
                budget -> "daily_ai_budget_exceeded"
                detail.isBlank() -> context.getString(R.string.api_too_many_requests)
                else -> detail
            },
            canRetry = !budget,
            isBudgetExceeded = budget,
            canUpgrade = canUpgrade,
            resetInSeconds = resetInSeconds,
            resetIn = resetIn,
            billingPeriod = billingPeriod,
            billingPeriodLabel = billingPeriodLabel,
            yearlyResetIn = yearlyResetIn,
        )
    }

    private suspend fun extractErrorDetail(response: HttpResponse): String {
        val body = runCatching { response.bodyAsText() }.getOrDefault("").trim()
        return extractErrorDetailFromBody(body, response.status.value)
    }
}
