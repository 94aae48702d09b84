/*
 * Feeds pinch and drag gestures to the view model's crop handling while a photo is being edited.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel

internal suspend fun PointerInputScope.detectPhotoGestures(
    state: State<PhotoEditState>,
    holePx: Float,
    viewModel: ProfilePhotoViewModel,
    stateProvider: State<PhotoEditState>,
) {
    // Read once at start; with no source path, no gesture detection is installed.
    if (state.value.editSourcePath == null) return
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        viewModel.onCropGesture(pan, zoom, holePx)
    }
}
