/*
 * Fetches the update manifest from the site and downloads the APK it names into an updates folder
 * under the app's files directory. downloadAndVerify streams the body into a .part file and hashes
 * it with sha256Hex. On a mismatch it deletes that file; otherwise it deletes every other file in
 * the folder and renames the part to its final name. clearDownloads empties the same folder after
 * an installation.
 */
package com.lanvotia.anyaudioguide.data.update

import android.content.Context
import com.lanvotia.anyaudioguide.i18n.SiteUrls
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reads the site's update manifest and downloads the published APK into the app's files, checking
 * its SHA-256 before it is handed to the installer.
 */
@Singleton
class AppUpdateDownloader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: HttpClient,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * Recomputed on each access, and every method that touches downloads works inside this folder.
     */
    private val apkDir: File get() = File(context.filesDir, "updates")

    suspend fun fetchManifest(): AppUpdateManifest {
        val response = httpClient.get(SiteUrls.updateManifest())
        if (!response.status.isSuccess()) throw IOException("update manifest HTTP ${response.status.value}")
        return json.decodeFromString(AppUpdateManifest.serializer(), response.bodyAsText())
    }

    /**
     * Downloads [manifest]'s APK to a temporary file, reporting (bytes read, total or null), and
     * keeps it only when its SHA-256 matches. Throws on a failed download or a mismatch.
     */
    suspend fun downloadAndVerify(
        manifest: AppUpdateManifest,
        onProgress: (Long, Long?) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        apkDir.mkdirs()
        // For versionName 1.2.0 the final file is update-1.2.0.apk, and it is first written as
        // update-1.2.0.apk.part.
        val target = File(apkDir, "update-${manifest.versionName}.apk")
        val partial = File(apkDir, target.name + ".part")
        val free = apkDir.usableSpace
        // Refuses only when free space is known and below twice the expected size, so a 40 MB APK
        // needs at least 80 MB free. A usableSpace of 0 or a sizeBytes of 0 skips the check.
        if (manifest.sizeBytes > 0 && free in 1 until manifest.sizeBytes * 2) {
            throw IllegalStateException("Insufficient space for the update (${manifest.sizeBytes} bytes)")
        }
        httpClient.prepareGet(manifest.apkUrl).execute { response ->
            if (!response.status.isSuccess()) throw IOException("APK download HTTP ${response.status.value}")
            // A missing or zero Content-Length gives a null total, so progress is reported without
            // a known size.
            val total = response.contentLength()?.takeIf { it > 0 }
            var read = 0L
            response.bodyAsChannel().toInputStream().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // onProgress runs on the IO dispatcher after every chunk, with the running
                        // byte count.
                        onProgress(read, total)
                    }
                }
            }
        }
        val actual = sha256Hex(partial)
        // The manifest hash is trimmed and compared without regard to case, so uppercase hex still
        // matches the lowercase output of sha256Hex.
        if (!actual.equals(manifest.sha256.trim(), ignoreCase = true)) {
            partial.delete()
            throw IllegalStateException("sha256 mismatch for ${manifest.versionName}")
        }
        // Older downloads are dropped once the new APK is complete.
        apkDir.listFiles()?.filter { it != partial }?.forEach { it.delete() }
        // The .apk name only ever appears after the hash has matched, because the bytes are
        // written and checked under the .part name.
        if (!partial.renameTo(target)) throw IOException("could not keep ${target.name}")
        log.ui("update_apk_ready", "version=${manifest.versionName} bytes=${target.length()}")
        target
    }

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Deletes downloaded APKs once an update is installed. */
    fun clearDownloads() {
        apkDir.listFiles()?.forEach { it.delete() }
    }
}
