/*
 * Deletes a file on the IO dispatcher, ignoring both any exception and the delete result.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun discardPendingImage(path: String) {
    withContext(Dispatchers.IO) {
        runCatching { File(path).delete() }
    }
}
