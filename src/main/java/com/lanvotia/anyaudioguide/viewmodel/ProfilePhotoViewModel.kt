/*
 * Drives the avatar editor: it loads the profile, edits a picked or downloaded image, then uploads
 * a square JPEG or deletes the avatar. On creation it fetches the bearer token and the profile,
 * and downloads the current avatar's source file so it can be edited again. A picked local image
 * replaces the remote URL and stashes it, so a later remove() can restore it. Scale, offset,
 * quarter-turn rotation and mirroring live only in state until upload() bakes them into the
 * bitmap. Success and failure reach the UI through savedMe, message and the onDone callbacks.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.profile.MeDto
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.media.AvatarCrop
import com.lanvotia.anyaudioguide.media.ImagePreprocessor
import com.lanvotia.anyaudioguide.ui.profile.PhotoEditState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ProfilePhotoViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Every mutation goes through update so that the coroutine results and the UI calls replace
     * fields on the latest copy.
     */
    private val _state = MutableStateFlow(PhotoEditState())
    val state = _state.asStateFlow()

    /**
     * Set once in init. It stays null if bearerAccessToken() throws.
     */
    private val _bearerToken = MutableStateFlow<String?>(null)
    val bearerToken = _bearerToken.asStateFlow()

    /**
     * Holds a single pending message; the same text stays until clearMessage() or another message
     * replaces it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    /** Профиль после успешной загрузки/удаления. */
    private val _savedMe = MutableStateFlow<MeDto?>(null)
    val savedMe = _savedMe.asStateFlow()

    /**
     * The token and the profile share one runCatching, so a failure in either is swallowed and the
     * state keeps its defaults. hasExistingAvatar comes from the raw avatar_url, not from the
     * absolute URL.
     */
    init {
        viewModelScope.launch {
            runCatching {
                _bearerToken.value = authRepository.bearerAccessToken()
                profileRepository.fetchMe()
            }.onSuccess { me ->
                val url = profileRepository.absoluteAvatarUrl(me)
                _state.update {
                    it.copy(
                        remoteAvatarUrl = url,
                        hasExistingAvatar = !me.avatar_url.isNullOrBlank(),
                        savedRemoteAvatarUrl = null,
                    )
                }
                cacheRemoteSource(url)
            }
        }
    }

    /**
     * A blank URL clears the cached path at once, without launching anything. Otherwise the
     * download runs in a coroutine, and a null file also ends as a null path.
     */
    private fun cacheRemoteSource(remoteUrl: String?) {
        if (remoteUrl.isNullOrBlank()) {
            _state.update { it.copy(remoteSourcePath = null) }
            return
        }
        viewModelScope.launch {
            val file = profileRepository.downloadAvatarSource(remoteUrl)
            _state.update { it.copy(remoteSourcePath = file?.absolutePath) }
        }
    }

    fun showError(message: String) {
        _message.value = message
    }

    /**
     * Can only raise the flag: true OR the current value, so passing false never clears an avatar
     * that was already known.
     */
    fun seed(hasExistingAvatar: Boolean) {
        _state.update { it.copy(hasExistingAvatar = hasExistingAvatar || it.hasExistingAvatar) }
    }

    /**
     * Ignores non-positive sizes. An unchanged layout returns the same state object instead of
     * building a copy.
     */
    fun setCropLayout(viewportSidePx: Float, holeDiameterPx: Float) {
        if (viewportSidePx <= 0f || holeDiameterPx <= 0f) return
        _state.update {
            if (it.viewportSidePx == viewportSidePx && it.holeDiameterPx == holeDiameterPx) return@update it
            it.copy(viewportSidePx = viewportSidePx, holeDiameterPx = holeDiameterPx)
        }
    }

    /**
     * The remote URL is stashed only if nothing is stashed yet, so picking a second photo still
     * keeps the original server URL for remove(). The transform restarts from identity for the new
     * image.
     */
    fun setPreviewPath(path: String) {
        _state.update {
            it.copy(
                previewPath = path,
                savedRemoteAvatarUrl = it.savedRemoteAvatarUrl ?: it.remoteAvatarUrl,
                remoteAvatarUrl = null,
                scale = 1f,
                rotationQuarterTurns = 0,
                mirroredHorizontally = false,
                offsetX = 0f,
                offsetY = 0f,
            )
        }
    }

    /**
     * Clamped to 1..3, so 0.5 becomes 1 and 4 becomes 3.
     */
    fun setScale(scale: Float) {
        _state.update { it.copy(scale = scale.coerceIn(1f, 3f)) }
    }

    /**
     * Adds one quarter turn and lets AvatarCrop wrap the count. The call does nothing while
     * canEditTransform is false.
     */
    fun rotateClockwise() {
        _state.update { s ->
            if (!s.canEditTransform) return@update s
            s.copy(
                rotationQuarterTurns = AvatarCrop.normalizeQuarterTurns(s.rotationQuarterTurns + 1),
            )
        }
    }

    fun flipHorizontally() {
        _state.update { s ->
            if (!s.canEditTransform) return@update s
            s.copy(mirroredHorizontally = !s.mirroredHorizontally)
        }
    }

    /**
     * Offsets are fractions of the maximum pan, held in -1..1; scale uses the same 1..3 range as
     * setScale.
     */
    fun setTransform(scale: Float, offsetX: Float, offsetY: Float) {
        _state.update {
            it.copy(
                scale = scale.coerceIn(1f, 3f),
                offsetX = offsetX.coerceIn(-1f, 1f),
                offsetY = offsetY.coerceIn(-1f, 1f),
            )
        }
    }

    /** A pan/zoom gesture on the crop hole of [holePx] pixels; rotation only turns by the button. */
    fun onCropGesture(pan: Offset, zoom: Float, holePx: Float) {
        // Reads one snapshot and writes through setTransform, so the new offset is relative to
        // this snapshot. Example: holePx 400 and zoom 2 from scale 1 give newScale 2, half 200 and
        // maxPan 200×1 = 200. A 50 px source pan then moves the offset by -0.25.
        val s = _state.value
        val newScale = (s.scale * zoom).coerceIn(1f, 3f)
        val viewportHalf = holePx * 0.5f
        // Pan range grows with zoom; a small floor keeps it non-zero at scale 1.
        val maxPanX = viewportHalf * (newScale - 1f).coerceAtLeast(0.05f)
        // At scale 1 the floor gives maxPan 200×0.05 = 10, so the same 50 px pan gives -5, which
        // clamps to -1.
        val maxPanY = maxPanX
        // Maps the screen-space drag into the unrotated, unmirrored source axes, so panning
        // follows the finger whatever the rotation.
        val sourcePan =
            AvatarCrop.sourcePanDelta(
                pan.x,
                pan.y,
                s.rotationQuarterTurns,
                s.mirroredHorizontally,
            )
        // The guard covers a zero or negative holePx, which would otherwise divide by zero or flip
        // the sign.
        val dx = if (maxPanX > 0f) -sourcePan.x / maxPanX else 0f
        val dy = if (maxPanY > 0f) -sourcePan.y / maxPanY else 0f
        setTransform(
            newScale,
            s.offsetX + dx,
            s.offsetY + dy,
        )
    }

    /**
     * Adds the fractions directly, with no dependence on zoom, and clamps to -1..1.
     */
    fun panBy(dxFrac: Float, dyFrac: Float) {
        _state.update {
            it.copy(
                offsetX = (it.offsetX + dxFrac).coerceIn(-1f, 1f),
                offsetY = (it.offsetY + dyFrac).coerceIn(-1f, 1f),
            )
        }
    }

    fun upload(onDone: () -> Unit) {
        // The snapshot is taken before launching, so edits made after the tap don't change the
        // bytes being cropped.
        val snap = _state.value
        if (!snap.canSave) return
        val sourcePath = snap.editSourcePath ?: return
        viewModelScope.launch {
            _state.update { it.copy(uploading = true) }
            runCatching {
                // Decoding, transforming and compressing run on the Default dispatcher, off the
                // main thread.
                val bytes = withContext(Dispatchers.Default) {
                    cropSquareJpeg(
                        File(sourcePath),
                        snap.scale,
                        snap.offsetX,
                        snap.offsetY,
                        snap.rotationQuarterTurns,
                        snap.mirroredHorizontally,
                    )
                }
                profileRepository.uploadAvatar(bytes)
            }.onSuccess { me ->
                _savedMe.value = me
                val newUrl = profileRepository.absoluteAvatarUrl(me)
                // Success resets the editor to show the new server image, then downloads its
                // source so any further edit starts from the uploaded copy; onDone runs after the
                // state is updated.
                _state.update {
                    it.copy(
                        previewPath = null,
                        remoteSourcePath = null,
                        savedRemoteAvatarUrl = null,
                        remoteAvatarUrl = newUrl,
                        hasExistingAvatar = true,
                        scale = 1f,
                        rotationQuarterTurns = 0,
                        mirroredHorizontally = false,
                        offsetX = 0f,
                        offsetY = 0f,
                        uploading = false,
                    )
                }
                cacheRemoteSource(newUrl)
                onDone()
            }.onFailure { e ->
                _state.update { it.copy(uploading = false) }
                _message.value = friendlyUploadError(e)
            }
        }
    }

    /**
     * Works in two modes: with a local preview it only discards that preview and restores the
     * stashed URL, with no network call. Otherwise it deletes the server avatar.
     */
    fun remove(onDone: () -> Unit) {
        val current = _state.value

        if (current.previewPath != null) {
            _state.update {
                it.copy(
                    previewPath = null,
                    remoteAvatarUrl = it.savedRemoteAvatarUrl,
                    savedRemoteAvatarUrl = null,
                    scale = 1f,
                    rotationQuarterTurns = 0,
                    mirroredHorizontally = false,
                    offsetX = 0f,
                    offsetY = 0f,
                )
            }
            return
        }

        // Skips the delete when there is no avatar or a delete is already running.
        if (!current.hasExistingAvatar || current.removing) {
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(removing = true) }
            runCatching { profileRepository.deleteAvatar() }
                .onSuccess { me ->
                    _savedMe.value = me
                    _state.update {
                        it.copy(
                            removing = false,
                            hasExistingAvatar = false,
                            remoteAvatarUrl = null,
                            remoteSourcePath = null,
                            savedRemoteAvatarUrl = null,
                            previewPath = null,
                            scale = 1f,
                            rotationQuarterTurns = 0,
                            mirroredHorizontally = false,
                            offsetX = 0f,
                            offsetY = 0f,
                        )
                    }
                    onDone()
                }
                .onFailure { e ->
                    _state.update { it.copy(removing = false) }
                    // Prefers the API message, then any exception message, then a localized
                    // fallback.
                    _message.value = (e as? ApiException)?.message
                        ?: e.message
                        ?: appContext.getString(R.string.msg_remove_failed)
                }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Maps raw error text to localized strings by substring. For example, "Read timeout" becomes
     * the network error, while unmatched text is shown as it is.
     */
    private fun friendlyUploadError(e: Throwable): String {
        val raw = (e as? ApiException)?.message ?: e.message
        return when {
            raw == null -> appContext.getString(R.string.profile_msg_upload_failed)
            raw.contains("unexpected end of stream", ignoreCase = true) ->
                appContext.getString(R.string.profile_msg_upload_interrupted)
            raw.contains("timeout", ignoreCase = true) ||
                raw.contains("unable to resolve", ignoreCase = true) ->
                appContext.getString(R.string.profile_msg_network_error)
            else -> raw
        }
    }

    private fun cropSquareJpeg(
        file: File,
        scale: Float,
        offsetX: Float,
        offsetY: Float,
        rotationQuarterTurns: Int,
        mirroredHorizontally: Boolean,
    ): ByteArray {
        // If the file can't be decoded, it falls back to ImagePreprocessor's bytes, and no crop or
        // transform is applied.
        val src = BitmapFactory.decodeFile(file.absolutePath)
            ?: return ImagePreprocessor.toVisionJpegBytes(file)

        val rect = AvatarCrop.cropRect(
            width = src.width,
            height = src.height,
            scale = scale,
            offsetX = offsetX,
            offsetY = offsetY,
        )
        // createBitmap may return the source itself, so it is recycled only when a distinct bitmap
        // came back.
        val cropped = Bitmap.createBitmap(src, rect.x, rect.y, rect.size, rect.size)
        if (cropped !== src) src.recycle()

        val normalizedRotation = AvatarCrop.normalizeQuarterTurns(rotationQuarterTurns)
        val rotated = if (normalizedRotation == 0 && !mirroredHorizontally) {
            cropped
        } else {
            val w = cropped.width
            val h = cropped.height
            // postScale then postRotate mirrors first and rotates second. Rotating a square by
            // multiples of 90° keeps it square.
            val matrix = Matrix().apply {
                if (mirroredHorizontally) postScale(-1f, 1f)
                if (normalizedRotation != 0) {
                    postRotate(90f * normalizedRotation)
                }
            }
            val out = Bitmap.createBitmap(cropped, 0, 0, w, h, matrix, true)
            if (out !== cropped) cropped.recycle()
            out
        }

        // The bitmap is square, so its width is enough. A 3000 px crop is scaled down to 1024,
        // while an 800 px crop is kept as it is.
        val side = minOf(rotated.width, MAX_OUT_PX)
        val scaled = if (rotated.width > side) {
            Bitmap.createScaledBitmap(rotated, side, side, true).also {
                if (it !== rotated) rotated.recycle()
            }
        } else {
            rotated
        }

        // JPEG at quality 85. The bitmap is recycled once compress() has written it into the
        // stream.
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            scaled.recycle()
            out.toByteArray()
        }
    }

    companion object {
        /**
         * Upper bound, in pixels, on the uploaded avatar's side length.
         */
        private const val MAX_OUT_PX = 1024
    }
}
