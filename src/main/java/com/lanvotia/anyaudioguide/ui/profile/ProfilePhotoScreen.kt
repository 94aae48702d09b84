/*
 * Builds the profile photo editor: a hatched stage with a 250 dp circular crop window, zoom, flip
 * and rotate controls, camera and gallery sources, and save and remove actions. The screen renders
 * the state flow from ProfilePhotoViewModel and sends gestures, slider moves and taps back to it
 * as calls. Picked or captured images are first copied through ImageStorage, and only the
 * resulting local absolute path goes to setPreviewPath. Camera capture runs in a fixed order:
 * permission check, then a capture file is created and stored in composable state before the
 * camera intent launches, and the result callback reads and clears that file.
 */
package com.lanvotia.anyaudioguide.ui.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.media.AvatarCrop
import com.lanvotia.anyaudioguide.media.ImageStorage
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.components.BrandNavyButton
import com.lanvotia.anyaudioguide.ui.components.BrandSectionRule
import com.lanvotia.anyaudioguide.ui.components.BrandSlider
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel
import java.io.File

/** Dark scrim drawn around the circular crop window. */
private val CropScrim = Color(0xAD0B2140) // rgba(11,33,64,0.68)
/**
 * The two alternating stripe colours painted by cropHatchBackground; even-numbered stripes use A
 * and odd-numbered ones use B.
 */
private val CropHatchA = Color(0xFF2A4568)
private val CropHatchB = Color(0xFF24405F)

/**
 * hasExistingAvatar seeds the view model, onBack is wired only to the top bar arrow, and onSaved
 * is handed to both upload and remove, so either action can end the screen.
 */
@Composable
fun ProfilePhotoScreen(
    hasExistingAvatar: Boolean,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: ProfilePhotoViewModel = hiltViewModel(),
) {
    // Editor state drives every control; the message flow feeds the snackbar; the bearer token is
    // only used to fetch a remote avatar.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarMessage by viewModel.message.collectAsStateWithLifecycle()
    val bearer by viewModel.bearerToken.collectAsStateWithLifecycle()
    // The transform gesture handler is keyed only on editSourcePath and holePx, so its lambda
    // outlives recompositions; reading through this updated reference gives it the current
    // canEditTransform instead of the value captured when the handler started.
    val latestState by rememberUpdatedState(state)
    val context = LocalContext.current
    val density = LocalDensity.current
    val snackbarHostState = remember { SnackbarHostState() }

    // Both values are saveable so they can survive activity recreation while the permission dialog
    // or camera app is in front; the flag records that a permission request came from the
    // take-photo tile.
    var pendingCameraCapture by rememberSaveable { mutableStateOf(false) }
    // Holds the file the camera is writing into between launchCamera and the camera result
    // callback.
    var cameraCaptureFile by rememberSaveable { mutableStateOf<File?>(null) }

    // Re-seeds the view model only when hasExistingAvatar changes, not on every recomposition.
    LaunchedEffect(hasExistingAvatar) { viewModel.seed(hasExistingAvatar) }
    // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs afterwards;
    // resetting to null lets an identical text posted later restart this effect, because it is
    // keyed on the message value.
    LaunchedEffect(snackbarMessage) {
        snackbarMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearMessage()
        }
    }

    // Copies the picked content Uri into app storage and previews the copy; on failure, the
    // exception text is shown, or the generic read error string when the exception has no message.
    val persistPicked: (Uri) -> Unit = { uri ->
        runCatching { ImageStorage.persistFromUri(context, uri) }
            .onSuccess { viewModel.setPreviewPath(it.absolutePath) }
            .onFailure { error ->
                val message = error.message ?: context.getString(R.string.profile_photo_read_error)
                viewModel.showError(message)
            }
    }

    // The picker returns null when the user backs out, and in that case nothing changes.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) persistPicked(uri) }

    // The result code is ignored; success is judged from the file itself, so only a capture file
    // that exists and holds at least one byte is persisted and previewed.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The stored file is cleared before it is used, so a later result cannot pick up the same
        // capture again.
        val capture = cameraCaptureFile.also { cameraCaptureFile = null }
        if (capture != null && capture.exists() && capture.length() > 0) {
            runCatching { ImageStorage.persistCapturedImage(context, capture) }
                .onSuccess { viewModel.setPreviewPath(it.absolutePath) }
                .onFailure { error ->
                    val message = error.message ?: context.getString(R.string.profile_photo_read_error)
                    viewModel.showError(message)
                }
        }
    }

    // Acts only when the request came from onTakePhoto; on denial the flag is cleared and nothing
    // else happens.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (pendingCameraCapture) {
            pendingCameraCapture = false
            if (granted) launchCamera(context, cameraLauncher) { cameraCaptureFile = it }
        }
    }

    // Flip and rotate are both gated on this flag, and their gold tint drops to 0.38 alpha while
    // disabled.
    val canEdit = state.canEditTransform
    Scaffold(
        topBar = {
            AppChromeTopBar(
                title = stringResource(R.string.profile_photo_title),
                subtitle = stringResource(R.string.profile_photo_subtitle),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.flipHorizontally() },
                        enabled = canEdit,
                    ) {
                        Icon(
                            Icons.Default.Flip,
                            contentDescription = stringResource(R.string.profile_photo_mirror),
                            tint = BrandColors.gold.copy(alpha = if (canEdit) 1f else 0.38f),
                        )
                    }
                    IconButton(
                        onClick = { viewModel.rotateClockwise() },
                        enabled = canEdit,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.RotateRight,
                            contentDescription = stringResource(R.string.profile_photo_rotate),
                            tint = BrandColors.gold.copy(alpha = if (canEdit) 1f else 0.38f),
                        )
                    }
                },
            )
        },
        bottomBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(BrandColors.cream)
                    .drawBehind {
                        // Draws a 1 dp hairline across the top edge of the bottom bar.
                        drawLine(
                            BrandColors.hairline,
                            Offset.Zero,
                            Offset(size.width, 0f),
                            1.dp.toPx(),
                        )
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Uploads with onSaved as the completion; the button follows canSave and shows a
                // spinner in place of its label while uploading.
                BrandNavyButton(
                    onClick = { viewModel.upload(onSaved) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.canSave,
                ) {
                    if (state.uploading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = BrandColors.cream,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(R.string.profile_photo_use))
                    }
                }
            }
        },
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // imePadding plus vertical scroll keep the controls below the stage reachable when the
            // keyboard or a short screen cuts the height.
            Column(
                Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Diagonal-hatched photo stage.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(330.dp)
                        .zIndex(0f)
                        .clipToBounds()
                        .cropHatchBackground(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A local preview wins over the remote avatar; a blank remote URL counts as no
                    // image, which shows the empty hint and a bare circle outline.
                    val previewPath = state.previewPath
                    val remoteAvatar = state.remoteAvatarUrl
                    val hasImage = previewPath != null || !remoteAvatar.isNullOrBlank()
                    if (!hasImage) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                painterResource(R.drawable.ic_image),
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                tint = BrandColors.gold.copy(alpha = 0.85f),
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                stringResource(R.string.profile_photo_empty_hint),
                                style = MaterialTheme.typography.bodyMedium,
                                color = BrandColors.cream,
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                stringResource(R.string.profile_photo_empty_hint_detail),
                                style = MaterialTheme.typography.bodySmall,
                                color = BrandColors.cream.copy(alpha = 0.55f),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Circular placeholder outline where the crop window would be.
                        Box(
                            Modifier
                                .size(250.dp)
                                .border(2.dp, BrandColors.cream.copy(alpha = 0.9f), CircleShape),
                        )
                    } else {
                        // The crop hole size in pixels, for example 500 px at density 2; the
                        // effect re-applies the crop layout only when this value changes.
                        val holePx = with(density) { 250.dp.toPx() }
                        LaunchedEffect(holePx) {
                            applyCropLayout(viewModel, holePx)
                        }
                        // When previewPath is null, hasImage was true only because remoteAvatar is
                        // non-blank, so the model is then the URL string.
                        val imageModel: Any = if (previewPath != null) File(previewPath) else remoteAvatar!!
                        Box(
                            Modifier
                                .size(250.dp)
                                .clipToBounds()
                                .pointerInput(state.editSourcePath, holePx) {
                                    detectTransformGestures { _, pan, zoom, _ ->
                                        if (latestState.canEditTransform) {
                                            viewModel.onCropGesture(pan, zoom, holePx)
                                        }
                                    }
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Both cache keys are the file path or URL string and disk caching is
                            // turned off, so only the in-memory cache can serve a repeat request.
                            val previewImageRequest = ImageRequest.Builder(context).run {
                                data(imageModel)
                                memoryCacheKey(imageModel.toString())
                                diskCacheKey(imageModel.toString())
                                diskCachePolicy(CachePolicy.DISABLED)
                                // Remote avatars are fetched with the app's bearer token.
                                if (previewPath == null && !bearer.isNullOrBlank()) {
                                    // Added only for the remote URL, never for a local file, and
                                    // only when a non-blank token exists.
                                    addHeader("Authorization", "Bearer $bearer")
                                }
                                crossfade(true)
                                build()
                            }
                            AsyncImage(
                                model = previewImageRequest,
                                contentDescription = stringResource(R.string.profile_photo_preview_cd),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        // maxPan is how far a scaled image can move before an edge
                                        // enters the square. For example, side 500 px at scale 2
                                        // gives 500 × 0.5 × 1 = 250 px, so offsetX 0.4 becomes a
                                        // -100 px pan before displayPanDelta adjusts it for
                                        // rotation and mirroring. At scale 1 maxPan is 0, so
                                        // offsets have no visible effect.
                                        val s = state.scale
                                        val side = size.width
                                        val maxPan = side * 0.5f * (s - 1f).coerceAtLeast(0f)
                                        // Mirroring is a negative horizontal scale, so flipping
                                        // keeps the zoom level.
                                        scaleX = if (state.mirroredHorizontally) -s else s
                                        scaleY = s
                                        val shift = AvatarCrop.displayPanDelta(
                                            -state.offsetX * maxPan,
                                            -state.offsetY * maxPan,
                                            state.rotationQuarterTurns,
                                            state.mirroredHorizontally,
                                        )
                                        translationX = shift.x
                                        translationY = shift.y
                                        // Quarter turns map straight to degrees, for example 3
                                        // turns gives 270.
                                        rotationZ = state.rotationQuarterTurns * 90f
                                    },
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // Scrim + circular window + ring. Clear compositing keeps the hole transparent.
                        Box(
                            Modifier
                                .fillMaxSize()
                                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                .drawWithContent {
                                    drawContent()
                                    drawRect(CropScrim)
                                    // The hole is held 8 px inside the smaller side. For example,
                                    // a 500 px hole on a 720 × 660 px stage keeps radius 250,
                                    // since 660 / 2 − 8 = 322 is larger.
                                    val circleRadius = (holePx / 2f).coerceAtMost(
                                        size.minDimension / 2f - 8f,
                                    )
                                    val center = Offset(size.width / 2f, size.height / 2f)
                                    drawCircle(
                                        color = Color.Transparent,
                                        radius = circleRadius,
                                        center = center,
                                        blendMode = BlendMode.Clear,
                                    )
                                    // The ring reuses the hole radius, so its outline lines up
                                    // with the cleared edge.
                                    drawCircle(
                                        color = BrandColors.cream.copy(alpha = 0.9f),
                                        radius = circleRadius,
                                        center = center,
                                        style = Stroke(width = 2.dp.toPx()),
                                    )
                                },
                        )
                    }
                }

                // Controls.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .zIndex(1f)
                        .background(BrandColors.cream),
                ) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(
                                painterResource(R.drawable.ic_image),
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = BrandColors.navy.copy(alpha = 0.55f),
                            )
                            // The 1 to 3 range matches the scale used in graphicsLayer, where 1
                            // means the image just covers the square with no room to pan.
                            BrandSlider(
                                value = state.scale,
                                onValueChange = viewModel::setScale,
                                modifier = Modifier.weight(1f),
                                enabled = state.canEditTransform,
                                valueRange = 1f..3f,
                            )
                            Icon(
                                painterResource(R.drawable.ic_image),
                                contentDescription = null,
                                modifier = Modifier.size(21.dp),
                                tint = BrandColors.navy.copy(alpha = 0.72f),
                            )
                        }
                        // Caption under the zoom slider, centred across the full width.
                        Text(
                            stringResource(R.string.profile_photo_scale_label),
                            style = MaterialTheme.typography.bodySmall,
                            color = BrandColors.onCreamMuted,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // Heading that separates the zoom controls from the photo source tiles.
                    BrandSectionRule(
                        stringResource(R.string.profile_photo_choose_section),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The two setters let onTakePhoto write the saveable camera state declared
                        // above without holding it directly.
                        PhotoSourceTile(
                            iconRes = R.drawable.ic_camera,
                            label = stringResource(R.string.profile_photo_take),
                            onClick = {
                                onTakePhoto(
                                    permissionLauncher,
                                    context,
                                    cameraLauncher,
                                    { pendingCameraCapture = it },
                                    { cameraCaptureFile = it },
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                        // Opens the system photo picker limited to images.
                        PhotoSourceTile(
                            iconRes = R.drawable.ic_image,
                            label = stringResource(R.string.profile_photo_gallery),
                            onClick = { onPickGallery(galleryLauncher) },
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // The remove card appears when a server avatar exists or a local preview has
                    // been picked, and it cannot be tapped during an upload or a removal.
                    if (state.hasExistingAvatar || state.previewPath != null) {
                        BrandCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !state.uploading && !state.removing) {
                                        // Remove also finishes through onSaved, the same
                                        // completion the upload uses.
                                        viewModel.remove(onSaved)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Icon(
                                    painterResource(R.drawable.ic_trash),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = BrandColors.trafficJam,
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        stringResource(R.string.profile_photo_remove),
                                        color = BrandColors.trafficJam,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(
                                        stringResource(R.string.profile_photo_remove_subtitle),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = BrandColors.onCreamMuted,
                                    )
                                }
                                // Spinner at the end of the row while the removal is running.
                                if (state.removing) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = BrandColors.trafficJam,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
            // Pinned to the top centre with zIndex 10, so snackbars draw above the stage and the
            // controls.
            AppChromeSnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(10f),
            )
        }
    }
}

/** One of the two photo source tiles (camera or gallery). */
@Composable
private fun PhotoSourceTile(
    @DrawableRes iconRes: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background and clickable modifiers, so both the fill and the press
    // ripple follow the 12 dp rounded corners.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(BrandColors.ivory)
            .border(1.dp, BrandColors.hairline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // A 38 dp gold-tinted circle behind the source icon.
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(BrandColors.gold.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BrandColors.goldDeep,
            )
        }
        // Label under the icon, in the caption style.
        Text(label, style = MaterialTheme.typography.bodySmall, color = BrandColors.navy)
    }
}

/**
 * Checks the runtime CAMERA permission for the given context, using ContextCompat so it works on
 * every API level.
 */
private fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Entry point for the take-photo tile. With permission already held, the camera opens at once;
 * otherwise the request is marked pending and the permission callback launches the camera on
 * grant.
 */
internal fun onTakePhoto(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    setPendingCameraCapture: (Boolean) -> Unit,
    setCaptureFile: (File) -> Unit,
) {
    if (!hasCameraPermission(context)) {
        // The camera is launched from the permission callback once granted.
        setPendingCameraCapture(true)
        // The pending flag is set before launching, so the callback can tell this request apart
        // from any other.
        permissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    launchCamera(context, cameraLauncher, setCaptureFile)
}

/**
 * Opens the system photo picker restricted to still images; the chosen Uri arrives in the gallery
 * launcher's callback.
 */
internal fun onPickGallery(
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    galleryLauncher.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
    )
}

/**
 * The capture file is created and reported through onCaptureFile before the intent is launched, so
 * the result callback can find it. getUriForFile throws if no FileProvider with this authority
 * covers the file's directory.
 */
private fun launchCamera(
    context: Context,
    launcher: ActivityResultLauncher<Intent>,
    onCaptureFile: (File) -> Unit,
) {
    val file = ImageStorage.createCaptureFile(context)
    onCaptureFile(file)
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Grants the camera app write access to the content Uri so it can fill the file at
        // EXTRA_OUTPUT.
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
    launcher.launch(intent)
}

/** Diagonal two-colour stripe hatch drawn behind the photo stage. */
private fun Modifier.cropHatchBackground(): Modifier = drawBehind {
    val spacing = 10.dp.toPx()
    rotate(45f, center) {
        val diag = size.width + size.height
        var x = -diag
        var i = 0
        while (x < diag) {
            // Alternates by stripe index rather than by position, so neighbouring stripes always
            // differ in colour.
            val color = if (i % 2 == 0) CropHatchA else CropHatchB
            drawRect(
                color = color,
                topLeft = Offset(x, -diag),
                size = Size(spacing, diag * 2f),
            )
            x += spacing
            i++
        }
    }
}
