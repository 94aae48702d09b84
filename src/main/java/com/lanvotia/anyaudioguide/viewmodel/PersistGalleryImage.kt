/*
 * Stores a gallery image from a Uri through ImageStorage, returning any thrown exception inside
 * the Result.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.net.Uri
import com.lanvotia.anyaudioguide.media.ImageStorage
import java.io.File

internal fun CreateTourViewModel.persistGalleryImage(uri: Uri): Result<File> =
    runCatching { ImageStorage.persistFromUri(context, uri) }
