/*
 * Formats tagged log lines per subsystem area, writes them to Logcat and mirrors each one into
 * OnDeviceDebugLog. The public helpers fix a priority and area and forward to the private log,
 * which builds "[AREA run=id] event | details" with tokens masked by sanitize. It also counts API
 * requests in a StateFlow and offers short run ids and text truncation to callers.
 */
package com.lanvotia.anyaudioguide.logging

import android.util.Log
import com.lanvotia.anyaudioguide.AppBuildInfo
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

@Singleton
class AppLogger @Inject constructor(
    private val onDevice: OnDeviceDebugLog,
) {
    /**
     * Fixed to true, so the filter in log lets every priority through; forced calls skip that
     * filter in any case.
     */
    private val verboseEnabled: Boolean = true

    val appVersionLabel: String get() = AppBuildInfo.settingsLabel
    /**
     * Starts at 0 and is raised only by onApiRequest.
     */
    private val _requestCount = MutableStateFlow(0L)
    val requestCount: StateFlow<Long> = _requestCount.asStateFlow()

    /** Short correlation id for one run (e.g. run=a1b2c3d4). */
    fun newRunId(): String = UUID.randomUUID().toString().take(8)

    /**
     * The enum name appears inside the bracketed prefix of each line.
     */
    enum class Area {
        PIPELINE,
        API,
        AUDIO,
        NETWORK,
        PERM,
        UI,
        DB,
        SETTINGS,
        STATE,
    }

    fun onApiRequest(endpoint: String): Long {
        // updateAndGet makes the increment atomic, so concurrent callers get distinct numbers; the
        // first request returns 1.
        val n = _requestCount.updateAndGet { it + 1 }
        // Forced so request lines are written regardless of the verbose switch; details read like
        // "v<label> req#3 <endpoint>".
        log(
            Log.INFO,
            Area.API,
            "request",
            "v$appVersionLabel req#$n $endpoint",
            runId = null,
            forced = true,
        )
        return n
    }

    fun pipeline(runId: String?, event: String, details: String = "") =
        log(Log.INFO, Area.PIPELINE, event, details, runId)

    fun api(runId: String?, event: String, details: String = "") =
        log(Log.INFO, Area.API, event, details, runId)

    fun audio(event: String, details: String = "") =
        log(Log.INFO, Area.AUDIO, event, details, null)

    fun network(event: String, details: String = "") =
        log(Log.INFO, Area.NETWORK, event, details, null)

    fun permission(event: String, details: String = "") =
        log(Log.INFO, Area.PERM, event, details, null)

    fun ui(event: String, details: String = "") =
        log(Log.INFO, Area.UI, event, details, null)

    fun db(event: String, details: String = "") =
        log(Log.DEBUG, Area.DB, event, details, null)

    fun settings(event: String, details: String = "") =
        log(Log.INFO, Area.SETTINGS, event, details, null)

    /**
     * The event becomes "from -> to", e.g. state("idle", "playing") logs "[STATE] idle ->
     * playing".
     */
    fun state(from: String, to: String, details: String = "") =
        log(Log.INFO, Area.STATE, "$from -> $to", details, null)

    fun warn(area: Area, event: String, details: String = "", runId: String? = null) =
        log(Log.WARN, area, event, details, runId)

    fun error(
        area: Area,
        event: String,
        details: String = "",
        throwable: Throwable? = null,
        runId: String? = null,
    ) {
        // The exception class and message are appended after a pipe, with "no message" when the
        // message is null; log sanitizes the whole string again, exception text included.
        val msg = buildString {
            append(sanitize(details))
            if (throwable != null) {
                append(" | ex=${throwable.javaClass.simpleName}: ${throwable.message ?: "no message"}")
            }
        }
        log(Log.ERROR, area, event, msg, runId, forced = true)
    }

    /** Truncate text for logging. */
    fun truncate(text: String?, maxLen: Int = MAX_TEXT_LOG): String {
        // Null, empty and whitespace-only text all become "(empty)".
        if (text.isNullOrBlank()) return "(empty)"
        if (text.length <= maxLen) return text
        // E.g. a 600-char text with the default limit of 500 returns its first 500 chars followed
        // by "…(600 chars)".
        return "${text.take(maxLen)}…(${text.length} chars)"
    }

    private fun log(
        priority: Int,
        area: Area,
        event: String,
        details: String,
        runId: String?,
        forced: Boolean = false,
    ) {
        // Only non-forced lines below ERROR are subject to the verbose switch; errors always pass.
        if (!forced && priority < Log.ERROR && !verboseEnabled) return

        // Yields " run=abcd1234" only when a run id is given, otherwise an empty string.
        val run = runId?.let { " run=$it" }.orEmpty()
        val line =
            buildString {
                append("[")
                append(area.name)
                append(run)
                append("] ")
                append(event)
                // Blank details omit the separator, giving just "[UI] location_acquire" instead of
                // "[UI] location_acquire | holder=...".
                if (details.isNotBlank()) {
                    append(" | ")
                    append(sanitize(details))
                }
            }

        // One-letter label for the on-device copy; any priority other than error, warn or info is
        // labeled D.
        val priLabel =
            when (priority) {
                Log.ERROR -> "E"
                Log.WARN -> "W"
                Log.INFO -> "I"
                else -> "D"
            }

        when (priority) {
            Log.ERROR -> Log.e(TAG, line)
            Log.WARN -> Log.w(TAG, line)
            Log.INFO -> Log.i(TAG, line)
            else -> Log.d(TAG, line)
        }
        // Every line that passes the filter goes both to Logcat and to the on-device log.
        onDevice.append(priLabel, line)
    }

    /**
     * Masks any "sk-" token followed by at least ten letters, digits, underscores or hyphens, and
     * any "Bearer" followed by whitespace and a token.
     */
    private fun sanitize(text: String): String =
        text
            .replace(Regex("sk-[A-Za-z0-9_-]{10,}"), "sk-***REDACTED***")
            .replace(Regex("Bearer\\s+\\S+"), "Bearer ***REDACTED***")

    companion object {
        // Shared tag for every Logcat call made here.
        const val TAG = "AnyAudioGuide"
        const val MAX_TEXT_LOG = 500

        /** Logcat filter hint: tag=AnyAudioGuide. */
        const val LOGCAT_FILTER = "AnyAudioGuide"
    }
}
