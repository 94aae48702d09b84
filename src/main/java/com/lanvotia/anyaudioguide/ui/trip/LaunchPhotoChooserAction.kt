/*
 * Bundles the view model, context, chooser launcher and capture-file state into a () -> Unit
 * object that runs launchPhotoChooser on each call.
 */
package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

import java.io.File

internal class LaunchPhotoChooserAction(
    private val viewModel: CreateTourViewModel,
    private val context: Context,
    private val photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val captureOutputFileDelegate: MutableState<File?>
) : () -> Unit {
    /**
     * The capture file goes over as its MutableState holder rather than a File, so
     * launchPhotoChooser can replace the value that the caller's state keeps.
     */
    override fun invoke() = launchPhotoChooser(
        viewModel = viewModel,
        context = context,
        photoChooserLauncher = photoChooserLauncher,
        captureOutputFile = captureOutputFileDelegate
    )
}
