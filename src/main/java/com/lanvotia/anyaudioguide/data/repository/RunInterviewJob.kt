/*
 * Runs one interview pipeline block and turns any failure into logging, chat messages and
 * recoverable-error state on the repository. Cancellation is only logged. API errors are sorted by
 * the empty-transcription text, the failure classification and the status code. Any other
 * exception appends an apology to the chat and also sets it as the error. The running flag is
 * cleared only if this job is still the repository's current job.
 */
package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.pipeline.PipelineFailureKind
import com.lanvotia.anyaudioguide.domain.pipeline.classifyPipelineFailure
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Runs one interview pipeline job with shared error handling. */
internal suspend fun CoroutineScope.runInterviewJob(
    repository: InterviewRepository,
    block: suspend () -> Unit,
) {
    // Captured so the finally block can tell whether a newer run has since replaced
    // repository.job.
    val thisJob = coroutineContext[Job]
    try {
        block()
    } catch (e: CancellationException) {
        repository.log.ui("interview_cancelled", "")
    } catch (e: ApiException) {
        repository.log.error(AppLogger.Area.API, "interview_failed", e.message ?: "unknown", runId = repository.runId)
        val detail = e.message ?: ""
        // A case-insensitive match on the empty-transcription string gives a "couldn't catch"
        // prompt instead of going through failure classification.
        if (detail.equals(repository.context.getString(R.string.api_empty_transcription), ignoreCase = true)) {
            repository.setRecoverableError(repository.context.getString(R.string.interview_couldnt_catch))
        } else {
            // An unreachable server gives the apology, status 500 or above gives null, and
            // anything else keeps the server's message, so a 404 with message "x" yields "x".
            val rawMessage = when {
                e.serverUnreachable -> GuideServiceUnavailable.apology(repository.context)
                (e.statusCode ?: 0) >= 500 -> null
                else -> e.message ?: GuideServiceUnavailable.apology(repository.context)
            }
            when (classifyPipelineFailure(e)) {
                PipelineFailureKind.BudgetExhausted -> repository.handleBudgetExhausted(e)
                PipelineFailureKind.Recoverable, PipelineFailureKind.InvalidRequest ->
                    if ((e.statusCode ?: 0) >= 500) {
                        repository.handleServiceTrouble()
                    } else {
                        // Only the unreachable case also posts the text into the chat, and
                        // rawMessage is always non-null there.
                        if (e.serverUnreachable && rawMessage != null) {
                            repository.appendMessage(ChatMessageItem(role = "assistant", text = rawMessage))
                        }
                        repository.setRecoverableError(
                            rawMessage ?: GuideServiceUnavailable.apology(repository.context),
                        )
                    }
                PipelineFailureKind.Fatal ->
                    if ((e.statusCode ?: 0) >= 500) {
                        repository.handleServiceTrouble()
                    } else {
                        repository.setRecoverableError(
                            rawMessage ?: GuideServiceUnavailable.apology(repository.context),
                        )
                    }
            }
        }
    } catch (e: Exception) {
        repository.log.error(AppLogger.Area.UI, "interview_failed", e.message ?: "unknown", runId = repository.runId)
        val message = GuideServiceUnavailable.apology(repository.context)
        repository.appendMessage(ChatMessageItem(role = "assistant", text = message))
        repository.setRecoverableError(message)
    } finally {
        // If a newer job has started, its running flag stays true and this older job leaves it
        // alone.
        if (repository.job === thisJob) {
            repository._pipelineRunning.value = false
        }
    }
}
