/*
 * Stores captured images through ImageStorage, taking the context from either CreateTourViewModel
 * or GuideViewModel.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.media.ImageStorage
import java.io.File

internal fun CreateTourViewModel.persistCapture(captureFile: File): File =
    ImageStorage.persistCapturedImage(context, captureFile)

/** Persist a captured image file into app storage. */
suspend fun persistCapture(model: GuideViewModel, captureFile: File): File =
    ImageStorage.persistCapturedImage(model.context, captureFile)
