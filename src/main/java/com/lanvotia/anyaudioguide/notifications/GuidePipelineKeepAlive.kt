/*
 * Maps guide and interview pipeline states to a notification status text and starts or stops the
 * keep-alive foreground service to match. A non-null status sends a start carrying that text. A
 * null status sends a stop only when the shared active flag says a start went through. Either sync
 * method can run on every state change, because each repeated start just resends the current
 * status to the service.
 */
package com.lanvotia.anyaudioguide.notifications

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Starts/stops a short foreground service while async generation is in flight so
 * the process stays alive briefly if the user backgrounds the app.
 *
 * Start and stop failures are logged and otherwise ignored; stop is only requested
 * after a start was issued.
 */
@Singleton
class GuidePipelineKeepAlive @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: AppLogger,
) {
    /**
     * Volatile so a start recorded on one thread is seen by a later sync on another; the flag
     * decides whether a stop is sent and whether a start is logged.
     */
    @Volatile
    private var active = false

    fun syncGuide(state: GuidePipelineState) {
        // For Generating, a non-blank request summary wins; a null or blank summary falls back to
        // the generic preparing-guide text.
        val status = when (state) {
            is GuidePipelineState.Transcribing ->
                context.getString(R.string.notify_status_transcribing)

            is GuidePipelineState.Generating ->
                state.requestSummary?.takeIf { it.isNotBlank() }
                    ?: context.getString(R.string.notify_status_preparing_guide)

            is GuidePipelineState.Synthesizing ->
                context.getString(R.string.notify_status_building_audio)

            else -> null
        }
        apply(status)
    }

    fun syncInterview(state: InterviewPipelineState) {
        val status = when (state) {
            InterviewPipelineState.Processing ->
                context.getString(R.string.notify_status_preparing_interview)

            else -> null
        }
        apply(status)
    }

    private fun apply(status: String?) {
        if (status != null) {
            runCatching {
                GuidePipelineService.start(context, status)
                if (!active) {
                    log.ui("pipeline_keepalive_start", status)
                }
                // Set only after start returns without throwing, so after a failed first start a
                // later null status sends no stop.
                active = true
            }.onFailure { e ->
                log.warn(AppLogger.Area.PIPELINE, "pipeline_keepalive_failed", e.message.orEmpty())
            }
        } else if (active) {
            runCatching {
                GuidePipelineService.requestStop(context)
            }.onFailure { e ->
                log.warn(AppLogger.Area.PIPELINE, "pipeline_keepalive_stop_failed", e.message.orEmpty())
            }
            // Cleared even when requestStop throws, so a failed stop is not retried on the next
            // null status.
            active = false
            log.ui("pipeline_keepalive_stop", "")
        }
    }
}
