package com.lanvotia.anyaudioguide.media

import androidx.exifinterface.media.ExifInterface
import com.lanvotia.anyaudioguide.location.DeviceLocation
import java.io.File

/**
 * Reads and writes GPS tags in image files. Reading and writing return a
 * plain value rather than throwing when the metadata cannot be accessed.
 */
object ImageGps {
    /** The GPS position recorded in [file]'s EXIF block, or null when absent/unreadable. */
    fun read(file: File): DeviceLocation? {
        if (!file.exists()) return null
        return runCatching {
            // Missing GPS tags give null, and so does any exception while reading.
            val latLong = ExifInterface(file.absolutePath).latLong ?: return@runCatching null
            DeviceLocation(latLong[0], latLong[1], null)
        }.getOrNull()
    }

    /**
     * Stamps the image at [file] with the GPS position. Returns false when it
     * could not be written.
     */
    fun write(file: File, latitude: Double, longitude: Double): Boolean {
        if (!file.exists()) return false
        // Any failure, including from saveAttributes, becomes false instead of propagating.
        return runCatching {
            val exif = ExifInterface(file.absolutePath)
            exif.setLatLong(latitude, longitude)
            exif.saveAttributes()
            true
        }.getOrDefault(false)
    }

    /**
     * Writes the position only when none is recorded yet. Returns false when
     * [file] already carries a position, otherwise the result of [write].
     */
    fun writeIfMissing(file: File, latitude: Double, longitude: Double): Boolean {
        // An unreadable file also reads as null, so a write is still attempted and its result
        // returned.
        if (read(file) != null) return false
        return write(file, latitude, longitude)
    }
}
