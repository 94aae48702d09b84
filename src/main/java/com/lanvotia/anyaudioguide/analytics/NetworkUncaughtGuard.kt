/*
 * Installs a process-wide uncaught-exception handler that walks each crash's cause chain looking
 * for signs of a lost or unstable network. A match is logged and sent to Crashlytics as a
 * non-fatal, and the crashing thread gets no further handling. Anything else goes to whichever
 * default handler was set before install.
 */
package com.lanvotia.anyaudioguide.analytics

import android.util.Log
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Swallows uncaught transient network failures, recording them as non-fatal
 * in Crashlytics; every other uncaught exception goes to the previous default
 * handler.
 */
object NetworkUncaughtGuard {
    private const val TAG = "AnyAudioGuide"
    private val installed = AtomicBoolean(false)

    fun install() {
        // Only the first call installs; later calls return early so the guard is never wrapped
        // around itself.
        if (!installed.compareAndSet(false, true)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (isTransientNetworkFailure(throwable)) {
                Log.w(TAG, "network_uncaught_swallowed thread=${thread.name} err=${throwable.javaClass.simpleName}: ${throwable.message}")
                // runCatching keeps a Crashlytics failure from throwing out of the handler itself.
                runCatching { FirebaseCrashlytics.getInstance().recordException(throwable) }
            } else {
                previous?.uncaughtException(thread, throwable)
            }
        }
        Log.i(TAG, "network_uncaught_guard_installed")
    }

    fun isTransientNetworkFailure(throwable: Throwable?): Boolean {
        var current = throwable
        var depth = 0
        // Follows at most 8 links of the cause chain, which also stops a cyclic cause chain from
        // looping forever. For example, an IllegalStateException caused by an UnknownHostException
        // matches on the second step.
        while (current != null && depth < 8) {
            when (current) {
                is UnknownHostException -> return true
                is ConnectException -> return true
                is SocketTimeoutException -> return true
                is SocketException -> return true // covers BindException too
                is ApiException -> if (current.serverUnreachable) return true
                is IOException -> {
                    val message = current.message.orEmpty()
                    // Other IOExceptions match only by these message fragments, compared without
                    // regard to case.
                    if (message.contains("Unable to resolve host", ignoreCase = true) ||
                        message.contains("unexpected end of stream", ignoreCase = true) ||
                        message.contains("Software caused connection abort", ignoreCase = true) ||
                        message.contains("Connection reset", ignoreCase = true)
                    ) {
                        return true
                    }
                }
            }
            current = current.cause
            depth++
        }
        return false
    }
}
