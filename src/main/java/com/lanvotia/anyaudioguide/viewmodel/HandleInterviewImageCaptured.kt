/*
 * Rejects a missing or empty capture, otherwise persists it on the IO dispatcher and publishes the
 * stored file's absolute path as the pending interview image.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CreateTourViewModel.handleInterviewImageCaptured(
    captureFile: File
) {
    if (!captureFile.exists() || captureFile.length() == 0L) {
        _message.value = context.getString(R.string.msg_photo_capture_failed)
        return
    }
    val persisted = withContext(Dispatchers.IO) {
        persistCapture(captureFile)
    }
    _pendingInterviewImagePath.value = persisted.absolutePath
}
