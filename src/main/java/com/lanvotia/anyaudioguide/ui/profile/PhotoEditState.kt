/*
 * Holds immutable profile-photo editing state, where a local preview outranks a remote source and
 * derived flags gate editing and saving during upload or removal.
 */
package com.lanvotia.anyaudioguide.ui.profile

data class PhotoEditState(
    val previewPath: String? = null,
    val remoteAvatarUrl: String? = null,
    val savedRemoteAvatarUrl: String? = null,
    val remoteSourcePath: String? = null,
    val scale: Float = 1f,
    val rotationQuarterTurns: Int = 0,
    val mirroredHorizontally: Boolean = false,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val viewportSidePx: Float = 0f,
    val holeDiameterPx: Float = 0f,
    val uploading: Boolean = false,
    val removing: Boolean = false,
    val hasExistingAvatar: Boolean = false,
) {
    val hasPhoto: Boolean get() = previewPath != null || !remoteAvatarUrl.isNullOrBlank()
    val editSourcePath: String? get() = previewPath ?: remoteSourcePath
    val canEditTransform: Boolean get() = editSourcePath != null && !uploading && !removing
    val hasTransform: Boolean
        get() = scale != 1f || offsetX != 0f || offsetY != 0f || rotationQuarterTurns != 0 || mirroredHorizontally
    /**
     * A local preview is saveable as is, but a remote source only once transformed; both are
     * blocked while uploading or removing.
     */
    val canSave: Boolean get() = !uploading && !removing && (previewPath != null || (remoteSourcePath != null && hasTransform))
    /**
     * Example: a 200px hole in a 400px viewport gives 0.5, a 40px hole gives 0.1 clamped to 0.2,
     * and unmeasured sizes fall back to 1.
     */
    val holeFraction: Float
        get() = if (viewportSidePx > 0f && holeDiameterPx > 0f) {
            (holeDiameterPx / viewportSidePx).coerceIn(0.2f, 1f)
        } else {
            1f
        }
}
