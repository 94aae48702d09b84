/*
 * Runs a suspending guide call up to three times, logging each retry and backoff under the step
 * and run id. API errors end the retries at once when they are not retryable or report an exceeded
 * budget, and network I/O errors are turned into an ApiException after the last try.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import android.content.Context
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.model.PipelineStep
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.delay

class GuideCallRetry @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
) {
    suspend operator fun <T> invoke(
        step: PipelineStep,
        runId: String?,
        block: suspend () -> T,
    ): T {
        // With the doubling delay, a first failure waits 1000 ms and a second waits 2000 ms; a
        // third failure is thrown.
        val maxAttempts = 3
        var delayMillis = 1000L
        repeat(maxAttempts) { attempt ->
            if (attempt > 0) {
                log.warn(AppLogger.Area.PIPELINE, "retry", "step=$step attempt=${attempt + 1}", runId)
            }
            try {
                return block()
            } catch (e: CancellationException) {
                // Rethrown untouched so that cancelling the coroutine stops the loop instead of
                // being retried.
                throw e
            } catch (e: ApiException) {
                // Stops on the last attempt, or at once when the error reports an exceeded budget
                // or is not retryable.
                if (attempt == maxAttempts - 1 || e.budgetExceeded || !e.retryable) throw e
                log.warn(
                    AppLogger.Area.PIPELINE,
                    "retry_backoff",
                    "step=$step delayMs=$delayMillis",
                    runId,
                )
                delay(delayMillis)
                delayMillis *= 2
            } catch (e: IOException) {
                // Host lookup, connection and timeout failures always get the localized apology;
                // other I/O errors keep their own message unless it is null or blank.
                val message =
                    if (e is UnknownHostException ||
                        e is ConnectException ||
                        e is SocketTimeoutException
                    ) {
                        GuideServiceUnavailable.apology(context)
                    } else {
                        e.message?.takeIf { it.isNotBlank() } ?: GuideServiceUnavailable.apology(context)
                    }
                if (attempt == maxAttempts - 1) {
                    throw ApiException(null, message, true, false, false, true)
                }
                log.warn(
                    AppLogger.Area.PIPELINE,
                    "retry_backoff",
                    "step=$step delayMs=$delayMillis network=${e::class.java.simpleName}",
                    runId,
                )
                delay(delayMillis)
                delayMillis *= 2
            }
        }
        // Every attempt either returns or, on the last one, throws, so the loop never finishes
        // normally.
        error("Unreachable")
    }
}
