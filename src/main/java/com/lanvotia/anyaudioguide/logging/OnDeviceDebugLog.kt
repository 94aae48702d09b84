package com.lanvotia.anyaudioguide.logging

import android.content.Context
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * File copy of the [AppLogger] lines for the debug tools. Lines are kept only while the
 * persist-on-device-logs setting is on; the file rolls over to one previous file past [MAX_FILE_BYTES].
 */
@Singleton
class OnDeviceDebugLog @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettingsRepository,
) {
    private val dir = File(context.filesDir, "debug_logs")
    private val current = File(dir, "app.log")
    private val previous = File(dir, "app.log.1")
    private val lock = Any()
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var enabled = false

    init {
        // Follows the stored setting; setEnabledImmediate switches before the store catches up.
        scope.launch { appSettings.persistOnDeviceLogs.collect { enabled = it } }
    }

    fun setEnabledImmediate(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Appends one line with its level label ("E", "W", "I", "D"); a write failure is ignored. */
    fun append(level: String, line: String) {
        if (!enabled) return
        synchronized(lock) {
            runCatching {
                dir.mkdirs()
                if (current.length() > MAX_FILE_BYTES) {
                    previous.delete()
                    current.renameTo(previous)
                }
                current.appendText("${stamp.format(Date())} $level $line\n")
            }
        }
    }

    /** Bytes held by the log files. */
    fun totalBytes(): Long = synchronized(lock) { current.length() + previous.length() }

    fun clear() {
        synchronized(lock) {
            current.delete()
            previous.delete()
        }
    }

    companion object {
        const val MAX_FILE_BYTES = 1_000_000L
    }
}
