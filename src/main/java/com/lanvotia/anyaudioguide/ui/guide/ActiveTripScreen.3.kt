package com.lanvotia.anyaudioguide.ui.guide

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import java.io.File

/**
 * Registered once per screen entry. The returned result removes the observer, so a disposed screen
 * never receives further lifecycle events.
 */
@Suppress("unused")
private val mlLifecycleDisposableEffect: (
    LifecycleOwner,
    GuideViewModel,
    DisposableEffectScope,
) -> DisposableEffectResult =
    { lifecycleOwner, viewModel, effectScope ->
        // Re-sync location state when the screen returns to the foreground, e.g. from Settings.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    // If the owner is already started when the observer is added, the lifecycle
                    // delivers ON_START right away. Both calls therefore also run on first entry,
                    // not only on return.
                    viewModel.syncLocationTrackingOnForeground()
                    viewModel.refreshActiveTripAfterSettings()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        effectScope.onDispose {
            // Without this removal, the observer would keep the view model reachable and fire on
            // screens that have already been left.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

private fun isHadActiveTrip(state: MutableState<Boolean>): Boolean = state.value

private fun setHadActiveTrip(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun pendingEngageRequest(state: State<EngageRequest?>): EngageRequest? = state.value

private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

private fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

private fun hasLocationPermission(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Coarse location alone is enough to count as having location permission.
    return fine || coarse
}

private fun photoChooserResult(
    viewModel: GuideViewModel,
    context: Context,
    captureOutput: MutableState<File?>,
    result: ActivityResult,
) {
    // Playback is held in every launch path, so it resumes first, whatever the outcome.
    viewModel.resumePlaybackAfterCamera()
    val captured = captureOutputFile(captureOutput)
    // Clear the slot before branching, so a file from this attempt is never picked up by a later
    // result.
    setCaptureOutputFile(captureOutput, null)
    // On cancel, or when the chooser fails, any file the camera may have started is removed.
    if (result.resultCode != Activity.RESULT_OK) {
        captured?.delete()
        return
    }
    // A gallery pick returns a URI; a camera capture writes into the prepared file instead.
    val pickedUri = result.data?.data
    // A gallery URI wins over the capture file. That file is prepared even when the user picks
    // from the gallery, and it is then left unused.
    if (pickedUri != null) {
        viewModel.onGalleryImagePicked(pickedUri)
    } else if (captured != null && captured.exists() && captured.length() > 0L) {
        viewModel.onImageCaptured(captured)
    } else {
        captured?.delete()
        viewModel.showMessage(context.getString(R.string.guide_photo_cancelled))
    }
}

private fun launchPhotoChooser(
    viewModel: GuideViewModel,
    context: Context,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutput: MutableState<File?>,
) {
    // The file is stored before launch because the result callback has no other way to find it.
    val captureFile = viewModel.createImageCaptureFile()
    setCaptureOutputFile(captureOutput, captureFile)
    // The authority must match the provider declared for this package. A file outside that
    // provider's configured paths makes this call throw.
    val captureUri =
        FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            captureFile,
        )
    val cameraIntent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    // Every camera app that may handle the intent needs access to the output URI.
    context.packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).forEach { resolveInfo ->
        context.grantUriPermission(
            resolveInfo.activityInfo.packageName,
            captureUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }
    val galleryIntent =
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
    // The chooser offers the gallery and adds the camera as an extra option.
    val chooser =
        Intent.createChooser(
            galleryIntent,
            context.getString(R.string.guide_add_photo_chooser),
        ).apply {
            // The camera is listed as an initial intent, so it appears next to the gallery apps.
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        }
    // Playback is held before launch, and every failure path below must undo the hold.
    viewModel.holdPlaybackForCamera()
    try {
        photoChooserLauncher.launch(chooser)
    } catch (_: RuntimeException) {
        viewModel.resumePlaybackAfterCamera()
        viewModel.showMessage(context.getString(R.string.guide_photo_cancelled))
    }
}

private fun isPendingRecordAboutImage(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingRecordAboutImage(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun permissionResultHandler(
    viewModel: GuideViewModel,
    context: Context,
    pendingRecordStart: MutableState<Boolean>,
    pendingRecordAboutImage: MutableState<Boolean>,
    pendingHandsFreeEnable: MutableState<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    pendingCameraCapture: MutableState<Boolean>,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutput: MutableState<File?>,
    results: Map<String, Boolean>,
) {
    // A missing key reads as null, which counts as denied.
    val micGranted = results[Manifest.permission.RECORD_AUDIO] == true
    val cameraGranted = results[Manifest.permission.CAMERA] == true
    // One result map can serve several pending actions at once, because all of them share this
    // launcher.
    viewModel.logPermissionResult(results)
    if (micGranted) {
        // This runs before the pending actions so that they see the granted state.
        viewModel.onMicPermissionGranted()
    }
    if (isPendingRecordStart(pendingRecordStart)) {
        // Each flag is cleared before it is acted on, so a later permission result cannot replay
        // this action.
        setPendingRecordStart(pendingRecordStart, false)
        if (micGranted) {
            viewModel.onRecordStart()
        } else {
            viewModel.showMessage(context.getString(R.string.guide_mic_required_record))
        }
    }
    if (isPendingRecordAboutImage(pendingRecordAboutImage)) {
        setPendingRecordAboutImage(pendingRecordAboutImage, false)
        if (micGranted) {
            viewModel.onRecordAboutPendingImage()
        } else {
            viewModel.showMessage(context.getString(R.string.guide_mic_required_record))
        }
    }
    if (isPendingHandsFreeEnable(pendingHandsFreeEnable)) {
        setPendingHandsFreeEnable(pendingHandsFreeEnable, false)
        if (micGranted) {
            viewModel.setHandsFreeEnabled(true)
            unmuteHintForHandsFree(context, currentGuideSoundMode(guideSoundMode))?.let { hint ->
                viewModel.showMessage(hint)
            }
        } else {
            // Set off explicitly so the toggle does not stay half-enabled after a denial.
            viewModel.setHandsFreeEnabled(false)
            viewModel.showMessage(context.getString(R.string.guide_mic_required_hands_free))
        }
    }
    if (isPendingCameraCapture(pendingCameraCapture)) {
        setPendingCameraCapture(pendingCameraCapture, false)
        // Only the camera grant is checked. The chooser is launched here, after the permission
        // dialog has returned.
        if (cameraGranted) {
            launchPhotoChooser(viewModel, context, photoChooserLauncher, captureOutput)
        } else {
            viewModel.showMessage(context.getString(R.string.guide_camera_required))
        }
    }
}

private fun locationPermissionResult(
    viewModel: GuideViewModel,
    results: Map<String, Boolean>,
) {
    viewModel.logPermissionResult(results)
    // Either precision grant is enough, matching the check above.
    val granted =
        results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (granted) {
        viewModel.syncLocationTrackingOnForeground()
    } else {
        // On denial, GPS is switched off rather than left waiting for a permission it lacks.
        viewModel.setGpsEnabled(false)
    }
}

private fun onPhotoPress(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingCameraCapture: MutableState<Boolean>,
    viewModel: GuideViewModel,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutput: MutableState<File?>,
) {
    if (!hasCameraPermission(context)) {
        // Defer the launch until the CAMERA permission is granted.
        setPendingCameraCapture(pendingCameraCapture, true)
        permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
    } else {
        launchPhotoChooser(viewModel, context, photoChooserLauncher, captureOutput)
    }
}

// Hands-free toggle with microphone permission handling.
@Suppress("unused")
private val mlOnHandsFreePress:
    (
        GuideViewModel,
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        List<String>,
        Context,
        State<Boolean>,
        MutableState<Boolean>,
        State<GuideSoundMode>,
    ) -> Unit =
    { viewModel, permissionLauncher, requiredPermissions, context, handsFreeEnabled, pendingHandsFreeEnable, guideSoundMode ->
        if (isHandsFreeEnabled(handsFreeEnabled)) {
            // Turning hands-free off never needs a permission check.
            viewModel.setHandsFreeEnabled(false)
        } else if (!hasMicPermission(context)) {
            // Mark the intent first, so the result handler knows to enable hands-free on grant.
            setPendingHandsFreeEnable(pendingHandsFreeEnable, true)
            // The whole list is requested, but the handler looks only at RECORD_AUDIO when it
            // decides on hands-free.
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            viewModel.setHandsFreeEnabled(true)
            unmuteHintForHandsFree(context, currentGuideSoundMode(guideSoundMode))?.let { hint ->
                viewModel.showMessage(hint)
            }
        }
    }

@Suppress("unused")
private val mlIsAskedLocationThisEntry: (MutableState<Boolean>) -> Boolean =
    { state -> state.value }

@Suppress("unused")
private val mlSetAskedLocationThisEntry: (MutableState<Boolean>, Boolean) -> Unit =
    { state, newValue ->
        state.value = newValue
    }

@Suppress("unused")
private val mlOnRecordPressStart:
    (
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        List<String>,
        GuideViewModel,
        Context,
        MutableState<Boolean>,
    ) -> Unit =
    { permissionLauncher, requiredPermissions, viewModel, context, pendingRecordStart ->
        if (!hasMicPermission(context)) {
            // The flag carries the press across the asynchronous permission dialog.
            setPendingRecordStart(pendingRecordStart, true)
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            viewModel.onRecordStart()
        }
    }

@Suppress("unused")
private val mlOnRecordAboutImagePress:
    (
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        List<String>,
        GuideViewModel,
        Context,
        MutableState<Boolean>,
    ) -> Unit =
    { permissionLauncher, requiredPermissions, viewModel, context, pendingRecordAboutImage ->
        if (!hasMicPermission(context)) {
            // This has its own flag, separate from the record-start flag, so that the handler
            // resumes the right action.
            setPendingRecordAboutImage(pendingRecordAboutImage, true)
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            viewModel.onRecordAboutPendingImage()
        }
    }

@Suppress("unused")
private val mlOnDismissFreeTourCap: (GuideViewModel) -> Unit =
    { viewModel -> viewModel.dismissFreeTourCapDialog() }

@Suppress("unused")
private val mlFreeTourCapDialogContent: @Composable RowScope.(
    GuideViewModel,
    () -> Unit,
) -> Unit =
    { viewModel, onOpenSubscription ->
        // Secondary action closes the free-tour-cap dialog.
        AaDialogSecondary(
            stringResource(R.string.guide_free_tour_cap_dismiss),
            { dismissFreeTourCap(viewModel) },
        )
        // Primary action opens the subscription flow from the cap dialog.
        AaDialogPrimary(
            stringResource(R.string.guide_free_tour_cap_upgrade),
            {
                openSubscription(viewModel, onOpenSubscription)
            },
        )
    }
