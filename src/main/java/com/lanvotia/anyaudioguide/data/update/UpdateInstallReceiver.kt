/*
 * Handles install-status broadcasts from the package installer. After field injection it drops any
 * other action and logs the status. When the user must approve, it opens the system confirmation
 * screen. On success it clears both the stored and the downloaded APK copies off the main thread.
 * Failures and other statuses are only logged.
 */
package com.lanvotia.anyaudioguide.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The [PackageInstaller] status callback for [ApkPackageInstaller]: opens the system confirmation
 * when the user must approve, and drops the downloaded APK once the update is installed.
 */
@AndroidEntryPoint
class UpdateInstallReceiver : Hilt_UpdateInstallReceiver() {
    @Inject
    lateinit var store: AppUpdateStore

    @Inject
    lateinit var downloader: AppUpdateDownloader

    @Inject
    lateinit var log: AppLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // The generated base injects the fields in its onReceive.
        super.onReceive(context, intent)
        if (intent?.action != ApkPackageInstaller.ACTION_INSTALL_STATUS) return
        // A broadcast without a status extra is read as a failure, so it reaches only the log line
        // and the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        log.ui("update_install_status", "status=$status $message")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the typed overload is used; older releases only have the
                    // deprecated untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // A receiver context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed
                // to start the activity; a missing confirmation intent is skipped without notice.
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // goAsync keeps the broadcast alive after onReceive returns; finish runs in the
                // finally block, so it is released even when clearing a file throws.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        store.clearCachedApk()
                        downloader.clearDownloads()
                    } finally {
                        pending.finish()
                    }
                }
            }
            else -> Unit
        }
    }
}
