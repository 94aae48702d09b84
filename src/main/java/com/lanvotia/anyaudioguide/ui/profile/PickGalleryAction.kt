/*
 * Wraps a gallery picker launcher as a no-argument callback that hands it to onPickGallery.
 */
package com.lanvotia.anyaudioguide.ui.profile

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

class PickGalleryAction(
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        onPickGallery(galleryLauncher)
    }
}
