/*
 * Bundles the photo button's dependencies into a no-argument function object, so the press can be
 * passed wherever a plain callback is expected and still reach onPhotoPress with everything it
 * needs.
 */
package com.lanvotia.anyaudioguide.ui.guide

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import java.io.File

/**
 * Holds the two MutableState objects themselves rather than their values, so each press hands
 * onPhotoPress whatever they contain at that moment.
 */
private class ActiveTripScreenOnPhotoPress(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val pendingCameraCapture: MutableState<Boolean>,
    private val viewModel: GuideViewModel,
    private val photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val captureOutputFile: MutableState<File?>,
) : () -> Unit {

    // Forwards the photo button press to the screen's photo handler.
    override fun invoke() {
        onPhotoPress(
            permissionLauncher,
            context,
            pendingCameraCapture,
            viewModel,
            photoChooserLauncher,
            captureOutputFile,
        )
    }
}
