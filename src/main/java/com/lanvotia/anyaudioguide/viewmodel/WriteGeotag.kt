/*
 * Writes a device location's latitude and longitude into an image file through
 * ImageGps.writeIfMissing and returns its Boolean result.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.media.ImageGps
import java.io.File

suspend fun writeGeotag(file: File, loc: DeviceLocation): Boolean =
    ImageGps.writeIfMissing(file, loc.latitude, loc.longitude)
