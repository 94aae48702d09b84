/*
 * Bundles the permission and camera launchers, context and two state holders into a no-argument
 * callback that runs onTakePhoto.
 */
package com.lanvotia.anyaudioguide.ui.profile

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import java.io.File

class TakePhotoAction(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingCameraCapture: MutableState<Boolean>,
    private val captureFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // The lambdas let onTakePhoto write the pending-capture flag and capture file into the
        // caller's MutableState holders.
        onTakePhoto(permissionLauncher, context, cameraLauncher, { pendingCameraCapture.value = it }, { captureFile.value = it })
    }
}
