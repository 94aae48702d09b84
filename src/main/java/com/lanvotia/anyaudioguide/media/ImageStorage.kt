package com.lanvotia.anyaudioguide.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.lanvotia.anyaudioguide.R
import java.io.File
import java.io.InputStream

/**
 * Files for user photos. Every persisted image passes the MAX_IMAGE_BYTES cap and is then
 * rewritten upright.
 */
object ImageStorage {
    /**
     * Hard cap on photos persisted to local storage, enforced during the copy
     * itself (see [copyAtMost]) as well as by a size check on captured files.
     */
    const val MAX_IMAGE_BYTES = 15L * 1024 * 1024

    /**
     * EXIF attributes carried over when [bakeExifOrientation] re-encodes an
     * image with rotated pixels, since re-encoding the bitmap drops the
     * original metadata.
     */
    private val ExifTagsToPreserve = arrayOf(
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_ARTIST,
        ExifInterface.TAG_COPYRIGHT,
        ExifInterface.TAG_IMAGE_DESCRIPTION,
        ExifInterface.TAG_USER_COMMENT,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_GPS_IMG_DIRECTION,
        ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
        ExifInterface.TAG_GPS_SPEED,
        ExifInterface.TAG_GPS_SPEED_REF,
        ExifInterface.TAG_GPS_DEST_BEARING,
        ExifInterface.TAG_GPS_DEST_BEARING_REF,
        ExifInterface.TAG_GPS_DEST_DISTANCE,
        ExifInterface.TAG_GPS_DEST_DISTANCE_REF,
        ExifInterface.TAG_GPS_AREA_INFORMATION,
        ExifInterface.TAG_GPS_DOP,
        ExifInterface.TAG_GPS_H_POSITIONING_ERROR,
        ExifInterface.TAG_GPS_MAP_DATUM,
        ExifInterface.TAG_GPS_MEASURE_MODE,
        ExifInterface.TAG_GPS_SATELLITES,
        ExifInterface.TAG_GPS_STATUS,
        ExifInterface.TAG_GPS_TRACK,
        ExifInterface.TAG_GPS_TRACK_REF,
        ExifInterface.TAG_GPS_VERSION_ID,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_ISO_SPEED_RATINGS,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_APERTURE_VALUE,
        ExifInterface.TAG_BRIGHTNESS_VALUE,
        ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
        ExifInterface.TAG_EXPOSURE_MODE,
        ExifInterface.TAG_EXPOSURE_PROGRAM,
        ExifInterface.TAG_METERING_MODE,
        ExifInterface.TAG_SCENE_CAPTURE_TYPE,
        ExifInterface.TAG_LENS_MAKE,
        ExifInterface.TAG_LENS_MODEL,
        ExifInterface.TAG_LENS_SPECIFICATION
    )

    fun imagesDir(context: Context): File {
        val dir = File(context.filesDir, "images")
        // mkdirs is a no-op when the directory already exists, so this is safe to call on every
        // use.
        dir.mkdirs()
        return dir
    }

    fun createCaptureFile(context: Context): File {
        val capturesDir = File(context.cacheDir, "captures").apply { mkdirs() }
        // A random UUID name keeps concurrent captures from overwriting each other.
        return File(capturesDir, "capture_${java.util.UUID.randomUUID()}.jpg")
    }

    fun persistCapturedImage(context: Context, source: File): File {
        // This cheap length check rejects oversized files before any copy starts. copyAtMost still
        // enforces the same cap while copying.
        if (source.length() > MAX_IMAGE_BYTES) {
            throw IllegalArgumentException(context.getString(R.string.api_image_too_large))
        }
        val destination = File(imagesDir(context), "photo_${java.util.UUID.randomUUID()}.jpg")
        val tooLargeMessage = context.getString(R.string.api_image_too_large)
        // copyBounded removes a partial destination on failure. Orientation is baked only after a
        // complete copy.
        return copyBounded(destination) { output ->
            source.inputStream().use { input -> input.copyAtMost(output, tooLargeMessage) }
        }.also { persisted -> bakeExifOrientation(persisted) }
    }

    fun persistFromUri(context: Context, uri: Uri): File {
        val destination = File(imagesDir(context), "photo_${java.util.UUID.randomUUID()}.jpg")
        val tooLargeMessage = context.getString(R.string.api_image_too_large)
        return copyBounded(destination) { output ->
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException(context.getString(R.string.api_unable_read_gallery_image))
            input.use { it.copyAtMost(output, tooLargeMessage) }
        }.also { persisted -> bakeExifOrientation(persisted) }
    }

    /**
     * Reorients [file]'s pixels to match its Orientation EXIF tag, so
     * consumers can show it without applying the rotation themselves.
     *
     * A no-op for already-upright images. The EXIF attributes in
     * ExifTagsToPreserve are carried over to the rewritten file and the
     * dimension/orientation fields are set to describe the new pixel layout.
     */
    fun bakeExifOrientation(file: File) {
        // If the EXIF block cannot be read, the file is left exactly as copied.
        val exifOnRead = runCatching { ExifInterface(file.absolutePath) }.getOrNull() ?: return
        val orientation = exifOnRead.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        // A missing Orientation tag reads as NORMAL through the default, so untagged images return
        // here.
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED ||
            orientation == ExifInterface.ORIENTATION_NORMAL
        ) {
            return
        }
        // These values must be captured now, because compress below replaces the file with one
        // carrying no EXIF.
        val preservedValues = ExifTagsToPreserve.mapNotNull { tag ->
            exifOnRead.getAttribute(tag)?.let { tag to it }
        }.toMap()
        // The position is kept separately as decimal degrees. setLatLong later rewrites the
        // latitude/longitude tags after the raw copies.
        val savedLocation: DoubleArray? = exifOnRead.latLong

        val source = BitmapFactory.decodeFile(file.absolutePath) ?: return
        val matrix = Matrix()
        // The mirror is post-concatenated, so it acts after the rotation. For example, TRANSPOSE
        // rotates 90 degrees and then mirrors horizontally.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.preRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.preRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.preRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.preRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.preRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            else -> {
                // Unknown orientation values leave the file untouched. Only the decoded bitmap is
                // freed.
                source.recycle()
                return
            }
        }
        val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // createBitmap may return source itself, and recycling it then would destroy the result.
        if (oriented !== source) source.recycle()
        // Errors while rewriting are swallowed, so callers still receive the file.
        runCatching {
            file.outputStream().use { out ->
                oriented.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }
            // compress() rewrites the file wholesale, so the preserved tags
            // are written into a fresh ExifInterface of the new file.
            val exif = ExifInterface(file.absolutePath)
            preservedValues.forEach { (tag, value) -> exif.setAttribute(tag, value) }
            if (savedLocation != null) {
                exif.setLatLong(savedLocation[0], savedLocation[1])
            }
            // The pixels are now upright, so the tag is reset so that viewers do not rotate the
            // image a second time.
            exif.setAttribute(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL.toString()
            )
            // Width and height are written from the rotated bitmap, which swaps them for 90 and
            // 270 degree turns.
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, oriented.width.toString())
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, oriented.height.toString())
            exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, oriented.width.toString())
            exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, oriented.height.toString())
            exif.saveAttributes()
        }
        // This runs whether or not the rewrite succeeded, since runCatching never rethrows.
        oriented.recycle()
    }

    /** Creates [destination] via [copy], deleting it again if the copy fails partway. */
    private fun copyBounded(destination: File, copy: (java.io.OutputStream) -> Unit): File {
        try {
            // use closes the stream before the catch block runs, so delete acts on a closed file.
            destination.outputStream().use(copy)
        } catch (error: Exception) {
            destination.delete()
            // The original exception is rethrown, so callers see messages such as the too-large
            // text.
            throw error
        }
        return destination
    }

    /**
     * Copies this stream into [output], failing immediately (IllegalArgumentException with
     * [tooLargeMessage]) as soon as the running total exceeds [MAX_IMAGE_BYTES] — without ever
     * needing to know the source's size ahead of time.
     */
    private fun InputStream.copyAtMost(output: java.io.OutputStream, tooLargeMessage: String) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = read(buffer)
            // read returns -1 only at end of stream. With a non-empty buffer it otherwise returns
            // at least 1.
            if (read < 0) break
            total += read
            // The check runs before the write, so output never holds more than MAX_IMAGE_BYTES.
            // Exactly 15 MiB (15,728,640 bytes) passes, and one byte more fails.
            if (total > MAX_IMAGE_BYTES) {
                throw IllegalArgumentException(tooLargeMessage)
            }
            output.write(buffer, 0, read)
        }
    }
}
