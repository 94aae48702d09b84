package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lanvotia.anyaudioguide.media.AvatarCrop
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel

internal suspend fun PointerInputScope.detectPhotoGestures(
    state: State<PhotoEditState>,
    holePx: Float,
    viewModel: ProfilePhotoViewModel,
    stateProvider: State<PhotoEditState>,
) {
    // With no source image, no gesture detector is attached.
    if (state.value.editSourcePath == null) return
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        val s = stateProvider.value
        // Scale stays within 1x to 3x. For example, 2.5 × 1.5 is capped to 3.
        val newScale = (s.scale * zoom).coerceIn(1f, 3f)
        val viewportHalf = holePx * 0.5f
        // Pan range grows with zoom; a small floor keeps it non-zero at scale 1.
        val maxPanX = viewportHalf * (newScale - 1f).coerceAtLeast(0.05f)
        val maxPanY = maxPanX
        val sourcePan =
            AvatarCrop.sourcePanDelta(
                pan.x,
                pan.y,
                s.rotationQuarterTurns,
                s.mirroredHorizontally,
            )
        // Offset moves as a fraction of the pan range. With a 200 px hole at scale 2, a 50 px pan
        // shifts it by 0.5.
        val dx = if (maxPanX > 0f) -sourcePan.x / maxPanX else 0f
        val dy = if (maxPanY > 0f) -sourcePan.y / maxPanY else 0f
        viewModel.setTransform(
            newScale,
            s.offsetX + dx,
            s.offsetY + dy,
        )
    }
}
