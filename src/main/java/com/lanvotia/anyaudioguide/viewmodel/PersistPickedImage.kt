package com.lanvotia.anyaudioguide.viewmodel

import android.net.Uri
import com.lanvotia.anyaudioguide.media.ImageStorage
import java.io.File

/**
 * Copy a picked [Uri] into app storage. Returns a [Result] holding
 * the persisted [File] on success, or the failure.
 */
suspend fun persistPickedImage(model: GuideViewModel, uri: Uri): Result<File> = runCatching {
    // runCatching catches every Throwable here, including cancellation, and returns it as a
    // failure.
    ImageStorage.persistFromUri(model.context, uri)
}
