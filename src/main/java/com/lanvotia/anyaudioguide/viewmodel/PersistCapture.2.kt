package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.media.ImageStorage
import java.io.File

/** Persist a captured image file into app storage. */
suspend fun persistCapture(model: GuideViewModel, captureFile: File): File =
    ImageStorage.persistCapturedImage(model.context, captureFile)
