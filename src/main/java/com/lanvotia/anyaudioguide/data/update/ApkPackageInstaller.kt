/*
 * Installs an APK file through a full-install session on the system package installer, with the
 * session tied to this app's own package. install creates a session, streams the file into it,
 * flushes it and commits it. The system then reports the outcome by broadcasting to the receiver
 * class named in the companion. canRequestInstalls and unknownAppsSettingsIntent let callers check
 * the install permission, and send the user to grant it, before calling install.
 */
package com.lanvotia.anyaudioguide.data.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** Installs a downloaded APK through a [PackageInstaller] session; the result goes to [UpdateInstallReceiver]. */
@Singleton
class ApkPackageInstaller @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun canRequestInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** The system screen where the user allows this app to install packages. */
    fun unknownAppsSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        val sessionId = installer.createSession(params)
        // The session is closed by use after commit. The session id is reused as the PendingIntent
        // request code, so each session gets its own status intent.
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    // Flushes the copied bytes to storage before the session is committed.
                    session.fsync(out)
                }
            }
            val status = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(ACTION_INSTALL_STATUS).setClassName(context, RECEIVER_CLASS),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.lanvotia.anyaudioguide.action.UPDATE_INSTALL_STATUS"
        /** [UpdateInstallReceiver], named so the installer does not load the receiver class. */
        const val RECEIVER_CLASS = "com.lanvotia.anyaudioguide.data.update.UpdateInstallReceiver"
    }
}
