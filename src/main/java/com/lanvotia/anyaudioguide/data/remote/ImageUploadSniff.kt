/*
 * Chooses a MIME type and filename for an image upload from the file's leading bytes rather than
 * its extension. sniffFile reads up to 16 bytes and hands them to sniff, which tests JPEG and then
 * PNG signatures, falls back to JPEG otherwise, and rebuilds the name with a matching extension.
 */
package com.lanvotia.anyaudioguide.data.remote

import java.io.File
import java.io.FileInputStream

/**
 * Picks Content-Type / filename for image uploads from the file's magic bytes.
 */
object ImageUploadSniff {
    data class Part(val mime: String, val filename: String)

    fun sniff(head: ByteArray, originalName: String): Part {
        val mime =
            when {
                isJpeg(head) -> "image/jpeg"
                isPng(head) -> "image/png"
                else -> "image/jpeg"
            }
        /**
         * For example, "dir/photo.heic" with PNG bytes becomes "photo.png"; a blank stem such as
         * from ".png" becomes "upload".
         */
        val stem = originalName.substringAfterLast('/').substringBeforeLast('.')
            .ifBlank { "upload" }
        val ext = when (mime) {
            "image/png" -> "png"
            else -> "jpg"
        }
        return Part(mime, "$stem.$ext")
    }

    fun sniffFile(file: File): Part {
        val head =
            FileInputStream(file).use { input ->
                val buf = ByteArray(16)
                // One read may return fewer than 16 bytes, or -1 for an empty file, which yields
                // an empty head and the JPEG fallback.
                val n = input.read(buf)
                if (n <= 0) {
                    ByteArray(0)
                } else {
                    buf.copyOf(n)
                }
            }
        return sniff(head, file.name)
    }

    private fun isJpeg(head: ByteArray): Boolean =
        head.size >= 3 &&
            head[0] == 0xFF.toByte() &&
            head[1] == 0xD8.toByte() &&
            head[2] == 0xFF.toByte()

    private fun isPng(head: ByteArray): Boolean {
        val sig = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)
        if (head.size < sig.size) return false
        return head.copyOf(sig.size).contentEquals(sig)
    }
}
