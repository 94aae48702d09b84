/*
 * A fun interface, so callers can pass a lambda receiving done and total counts.
 */
package com.lanvotia.anyaudioguide.data.remote

fun interface MessageSyncProgressListener {
    fun onProgress(done: Int, total: Int)
}
