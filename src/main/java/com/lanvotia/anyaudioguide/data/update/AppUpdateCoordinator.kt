/*
 * Runs the app's self-update flow: it fetches an update manifest, rates it against the installed
 * build, decides whether to show a prompt, schedules the APK download as WorkManager unique work,
 * and installs the cached APK once its SHA-256 matches the manifest. All visible state is one
 * immutable AppUpdateUiState in a StateFlow, and each change replaces it with an edited copy. The
 * download callbacks feed progress, completion and failure into that state. The installWhenReady
 * flag links a user's install request to a later download finish, so the install starts by itself
 * when the file arrives.
 */
package com.lanvotia.anyaudioguide.data.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AppUpdateCoordinator
  @Inject
  constructor(
    @ApplicationContext private val context: Context,
    private val downloader: AppUpdateDownloader,
    private val store: AppUpdateStore,
    private val installer: ApkPackageInstaller,
    private val playInAppUpdater: PlayInAppUpdater,
    private val log: AppLogger,
  ) {
    // Only checkForUpdate takes this lock, so two checks never run at once. The other methods
    // write _ui without it.
    private val mutex = Mutex()
    private val _ui = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _ui.asStateFlow()

    // The last manifest fetched in this process, kept only in memory. It is used when offline and
    // to match finished downloads to the current version.
    private var lastManifest: AppUpdateManifest? = null
    // Set when the user asks to install before the APK is ready or while install permission is
    // missing. onDownloadFinished uses it once, and failure, cancel and dismiss clear it.
    private val installWhenReady = AtomicBoolean(false)

    suspend fun checkForUpdate(force: Boolean = false): Unit =
      mutex.withLock {
        val now = System.currentTimeMillis()
        // Unforced checks run at most once every 15 minutes.
        if (!force && now - store.lastCheckAtMs() < 900_000L) return@withLock

        // When offline, nothing is fetched and the check time is not stored. Only a blocking state
        // is raised again, and any other state is left as it is.
        if (!hasNetwork()) {
          lastManifest?.let { cached ->
            val severity = classify(cached)
            if (severity == UpdateSeverity.Blocking) {
              _ui.value =
                AppUpdateUiState(
                  severity = severity,
                  manifest = cached,
                  showPrompt = true,
                  blocked = true,
                  downloadBytesRead = 0L,
                  apkReady = apkReadyFor(cached),
                )
            }
          } ?: run {
            // With no manifest in memory, a blocking severity already in the UI state is shown
            // again as blocked.
            if (_ui.value.severity == UpdateSeverity.Blocking) {
              _ui.value = _ui.value.copy(showPrompt = true, blocked = true)
            }
          }
          return@withLock
        }

        // A failed fetch returns before markChecked, so the next unforced call is not held back by
        // the 15-minute window.
        val manifest =
          runCatching { downloader.fetchManifest() }.getOrElse { err ->
            log.warn(
              com.lanvotia.anyaudioguide.logging.AppLogger.Area.UI,
              "update_manifest_fail",
              err.message ?: "err",
            )
            return@withLock
          }

        store.markChecked(now)
        lastManifest = manifest
        val severity = classify(manifest)
        val showPrompt = shouldShowPrompt(severity, manifest, now)
        val apkReady = apkReadyFor(manifest)
        val previous = _ui.value
        // A download of the same version still in progress keeps its state and the prompt.
        val keepDownload =
          !apkReady && previous.downloadProgress != null &&
            previous.manifest?.versionName == manifest.versionName

        // For example, if version 1.4.0 was at 0.4 progress and is still downloading, the new
        // state keeps 0.4, its byte counts and the prompt, even while a snooze is active. Blocked
        // is set only on the offline path.
        _ui.value =
          AppUpdateUiState(
            severity = severity,
            manifest = manifest,
            showPrompt = showPrompt || keepDownload,
            blocked = false,
            downloadProgress = if (apkReady) 1f else if (keepDownload) previous.downloadProgress else null,
            downloadBytesRead = if (keepDownload) previous.downloadBytesRead else 0L,
            downloadBytesTotal = if (keepDownload) previous.downloadBytesTotal else null,
            apkReady = apkReady,
            errorMessage = if (keepDownload) previous.errorMessage else null,
            installPermissionNeeded = false,
          )

        // A minor-nag prefetch waits for an unmetered network, and any other prefetch needs only a
        // connection. KEEP is the default policy, so a download already queued is not restarted.
        if (UpdateClassifier.shouldPrefetch(severity) && !apkReady) {
          enqueueDownload(manifest, requireUnmetered = severity == UpdateSeverity.NagMinor)
        }

        log.ui(
          "update_check",
          "sev=$severity published=${manifest.versionName} show=$showPrompt ready=$apkReady",
        )
      }

    // With a known total, progress is bytes over total, so 512 of 2048 gives 0.25. With no total,
    // the first bytes raise it to at least 0.02, and zero bytes leave it unchanged.
    fun onDownloadProgress(bytes: Long, total: Long?) {
      val progress =
        if (total != null && total > 0) {
          (bytes.toFloat() / total).coerceIn(0f, 1f)
        } else if (bytes > 0) {
          // Unknown total: show a small non-zero progress once bytes arrive.
          (_ui.value.downloadProgress ?: 0f).coerceAtLeast(0.02f)
        } else {
          _ui.value.downloadProgress
        }
      _ui.value =
        _ui.value.copy(
          downloadProgress = progress,
          downloadBytesRead = bytes,
          downloadBytesTotal = total,
          errorMessage = null,
        )
    }

    // The cached APK is recorded before the version check, but the UI turns ready only when the
    // version matches lastManifest. compareAndSet starts the install at most once for each
    // request.
    suspend fun onDownloadFinished(path: String?, versionName: String?) {
      // Nothing is recorded for a finish without a path or version.
      store.setCachedApk(path ?: return, versionName ?: return)
      val manifest = lastManifest ?: return
      if (manifest.versionName != versionName) return
      _ui.value = _ui.value.copy(apkReady = true, downloadProgress = 1f, errorMessage = null)
      if (installWhenReady.compareAndSet(true, false)) {
        requestInstall()
      }
    }

    // Clearing the flag means a later finish will not install unless the user asks again.
    fun onDownloadFailed(message: String) {
      installWhenReady.set(false)
      _ui.value =
        _ui.value.copy(
          downloadProgress = null,
          downloadBytesRead = 0L,
          downloadBytesTotal = null,
          errorMessage = message,
        )
    }

    // Keeps the current progress and floors it at 0.02, so the bar does not read as idle while the
    // message shows.
    fun onDownloadRetrying(
      message: String = context.getString(R.string.update_download_retrying),
    ) {
      val keep = _ui.value.downloadProgress ?: 0f
      _ui.value =
        _ui.value.copy(
          downloadProgress = keep.coerceAtLeast(0.02f),
          errorMessage = message,
        )
    }

    // A patch snooze is tied to one version name, while a minor snooze applies to any version.
    // Blocking and None store no snooze, but the prompt still hides until the next check rebuilds
    // the state.
    suspend fun dismissSoftPrompt() {
      val state = _ui.value
      val manifest = state.manifest ?: return
      val now = System.currentTimeMillis()
      when (state.severity) {
        UpdateSeverity.OptionalPatch -> store.snoozePatch(
          manifest.versionName,
          now + store.patchSnoozeDurationMs(),
        )
        UpdateSeverity.NagMinor -> store.snoozeMinor(now + store.minorSnoozeDurationMs())
        else -> Unit
      }
      installWhenReady.set(false)
      _ui.value = state.copy(showPrompt = false)
    }

    suspend fun onPrimaryAction() {
      val state = _ui.value
      val manifest = state.manifest ?: return
      // Not ready yet, so the download is queued and the install is marked to start when it
      // finishes. REPLACE is used only when no download is shown, and otherwise KEEP leaves the
      // running one alone.
      if (!apkReadyFor(manifest)) {
        installWhenReady.set(true)
        enqueueDownload(
          manifest,
          requireUnmetered = false,
          replaceExisting = state.downloadProgress == null,
        )
        return
      }
      installWhenReady.set(false)
      requestInstall()
    }

    fun cancelDownload() {
      // This name must match the unique work name in enqueueDownload, or the cancel would miss the
      // job.
      WorkManager.getInstance(context).cancelUniqueWork("app_update_apk_download")
      installWhenReady.set(false)
      _ui.value =
        _ui.value.copy(
          downloadProgress = null,
          downloadBytesRead = 0L,
          downloadBytesTotal = null,
          errorMessage = null,
        )
    }

    // The install then runs from onDownloadFinished, not here.
    fun installWhenReadyAndDismiss() {
      installWhenReady.set(true)
      _ui.value = _ui.value.copy(showPrompt = false)
    }

    // Runs the checks in order: a cached record for this version, the file on disk, the install
    // permission, then the hash. Each failure sets a message and stops there.
    suspend fun requestInstall() {
      val manifest = _ui.value.manifest ?: return
      val path = store.cachedApkPath()
      val forVersion = store.cachedApkForVersion()
      if (path.isNullOrBlank() || forVersion != manifest.versionName) {
        _ui.value =
          _ui.value.copy(errorMessage = context.getString(R.string.update_error_not_ready))
        return
      }
      val file = File(path)
      // A record whose file is gone is cleared, so apkReadyFor stops reporting it as ready.
      if (!file.isFile) {
        store.clearCachedApk()
        _ui.value =
          _ui.value.copy(
            apkReady = false,
            errorMessage = context.getString(R.string.update_error_missing),
          )
        return
      }
      // The flag is set and the system settings screen for unknown-source installs opens. The
      // install itself is not started here.
      if (!installer.canRequestInstalls()) {
        installWhenReady.set(true)
        _ui.value = _ui.value.copy(installPermissionNeeded = true)
        context.startActivity(installer.unknownAppsSettingsIntent())
        return
      }
      _ui.value =
        _ui.value.copy(errorMessage = context.getString(R.string.update_preparing_install))
      // The expected hash is trimmed and then compared without regard to case, so "AB12" matches
      // "ab12".
      val expectedSha = manifest.sha256.trim()
      val outcome =
        withContext(Dispatchers.IO) {
          runCatching {
            val actual = downloader.sha256Hex(file)
            if (!actual.equals(expectedSha, ignoreCase = true)) {
              // The bad file is deleted and its record cleared, so the next primary action
              // downloads it again.
              file.delete()
              store.clearCachedApk()
              InstallOutcome.ShaMismatch(actual)
            } else {
              installer.install(file)
              InstallOutcome.Started
            }
          }
        }
      outcome.fold(
        onSuccess = { result ->
          when (result) {
            is InstallOutcome.ShaMismatch -> {
              installWhenReady.set(false)
              _ui.value =
                _ui.value.copy(
                  apkReady = false,
                  downloadProgress = null,
                  errorMessage = context.getString(R.string.update_error_sha),
                )
              log.warn(
                com.lanvotia.anyaudioguide.logging.AppLogger.Area.UI,
                "update_sha_preinstall",
                "expected=$expectedSha actual=${result.actual}",
              )
            }
            InstallOutcome.Started -> {
              _ui.value = _ui.value.copy(errorMessage = null)
            }
          }
        },
        onFailure = { err ->
          log.warn(
            com.lanvotia.anyaudioguide.logging.AppLogger.Area.UI,
            "update_install_start_fail",
            err.message ?: "err",
          )
          _ui.value = _ui.value.copy(errorMessage = err.message)
        },
      )
    }

    fun clearInstallPermissionFlag() {
      _ui.value = _ui.value.copy(installPermissionNeeded = false)
    }

    // Expects VERSION_NAME to have at least three numeric dot-separated parts, and any extra parts
    // are ignored. For example, "2.5.1" becomes SemVer(2, 5, 1).
    private fun classify(manifest: AppUpdateManifest): UpdateSeverity =
      UpdateClassifier.classify(
        installed =
          BuildConfig.VERSION_NAME.split('.').map(String::toInt)
            .let { (major, minor, patch) -> SemVer(major, minor, patch) },
        installedVersionCode = BuildConfig.VERSION_CODE,
        published = manifest.published,
        minimumVersionCode = manifest.minSupportedVersionCode,
      )

    // A patch prompt shows again when the snoozed version differs or its snooze has ended. For
    // example, after snoozing 1.2.3, a manifest for 1.2.4 prompts at once.
    private suspend fun shouldShowPrompt(
      severity: UpdateSeverity,
      manifest: AppUpdateManifest,
      now: Long,
    ): Boolean =
      when (severity) {
        UpdateSeverity.Blocking -> true
        UpdateSeverity.NagMinor -> now >= store.minorSnoozeUntilMs()
        UpdateSeverity.OptionalPatch -> {
          val snoozedVersion = store.patchSnoozeVersion()
          val until = store.patchSnoozeUntilMs()
          snoozedVersion != manifest.versionName || now >= until
        }
        UpdateSeverity.None -> false
      }

    // Ready means a stored path, a version equal to the manifest's, and a non-empty file at that
    // path.
    private suspend fun apkReadyFor(manifest: AppUpdateManifest): Boolean {
      val path = store.cachedApkPath() ?: return false
      val forVersion = store.cachedApkForVersion() ?: return false
      if (forVersion != manifest.versionName) return false
      val file = File(path)
      return file.isFile && file.length() > 0L
    }

    // Carries the result of the IO block back to the main flow, so state is updated outside
    // withContext.
    private sealed interface InstallOutcome {
      data object Started : InstallOutcome
      data class ShaMismatch(val actual: String) : InstallOutcome
    }

    // The manifest's URL, hash and version travel as work input data, keyed by the string names
    // below.
    private fun enqueueDownload(
      manifest: AppUpdateManifest,
      requireUnmetered: Boolean,
      replaceExisting: Boolean = false,
    ) {
      val constraints =
        Constraints.Builder()
          .setRequiredNetworkType(
            if (requireUnmetered) {
              NetworkType.UNMETERED
            } else {
              NetworkType.CONNECTED
            },
          )
          .build()
      val request =
        OneTimeWorkRequestBuilder<AppUpdateDownloadWorker>()
          .setConstraints(constraints)
          .setInputData(
            workDataOf(
              "apk_url" to manifest.apkUrl,
              "sha256" to manifest.sha256,
              "version_name" to manifest.versionName,
              "version_code" to manifest.versionCode,
            ),
          )
          .build()
      val policy =
        if (replaceExisting) {
          ExistingWorkPolicy.REPLACE
        } else {
          ExistingWorkPolicy.KEEP
        }
      WorkManager.getInstance(context)
        .enqueueUniqueWork(
          "app_update_apk_download",
          policy,
          request,
        )
      // Shows the download as started at 0 when nothing is shown yet. Existing progress is kept.
      _ui.value = _ui.value.copy(downloadProgress = _ui.value.downloadProgress ?: 0f)
    }

    // Checks only that the active network claims internet capability, not that it can actually
    // reach the server.
    private fun hasNetwork(): Boolean {
      val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
      val network = cm.activeNetwork ?: return false
      val caps = cm.getNetworkCapabilities(network) ?: return false
      return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
  }
