/*
 * Turns a camera capture into the pending image: the file is persisted on the IO dispatcher,
 * passed to maybeGeotagPendingImage, then its path is published, cued and logged.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.StageCue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GuideViewModel.handleImageCaptured(captureFile: File) {
    // A zero-length file counts as a failed capture, the same as a missing one, and nothing is
    // persisted.
    if (!captureFile.exists() || captureFile.length() == 0L) {
        _message.value = context.getString(R.string.msg_photo_capture_failed)
        return
    }
    val persisted = withContext(Dispatchers.IO) { com.lanvotia.anyaudioguide.viewmodel.persistCapture(this@handleImageCaptured, captureFile) }
    maybeGeotagPendingImage(persisted)
    _pendingImagePath.value = persisted.absolutePath
    stageCuePlayer.play(StageCue.PHOTO_SNAP)
    log.ui("image_captured", "path=${persisted.absolutePath}")
}
