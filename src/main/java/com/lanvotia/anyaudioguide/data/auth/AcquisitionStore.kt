/*
 * Keeps one acquisition triple for the process and saves it in a preferences file so it outlives
 * the process. start must run first: it loads the saved triple and referrer flag, merges them with
 * anything offered earlier, and then reads the install referrer unless a past run already finished
 * it. Launch URIs and the referrer both pass through offerQuery, which merges the triple under a
 * shared lock and saves it in the background. forRegistration reads the merged value, giving the
 * referrer a bounded head start.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private val Context.acquisitionDataStore: DataStore<Preferences> by preferencesDataStore(name = "acquisition_attribution")

/**
 * Process-scoped holder for [AcquisitionTriple] that survives process death via
 * Preferences DataStore. See [AcquisitionResolver] for *which* triple wins and
 * *whether* it may be sent — this class only owns capture and persistence.
 */
@Singleton
class AcquisitionStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // SupervisorJob keeps one failed save from cancelling the other background saves.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = AtomicBoolean(false)

    // Guards resolved and referrerDone, which the referrer callback, URI hand-offs and background
    // saves all touch.
    private val lock = Any()
    private var resolved: AcquisitionTriple? = null
    private var referrerDone = false

    private val persistMutex = Mutex()

    // Completed once the saved flag shows the referrer done, or when a referrer read ends, whether
    // it succeeded or not.
    private val referrerReady = CompletableDeferred<Unit>()

    // Completed after start has merged the saved triple, so no save can write over it with state
    // that never saw it.
    private val diskLoaded = CompletableDeferred<Unit>()

    suspend fun start() {
        if (!started.compareAndSet(false, true)) return

        val prefs = runCatching { context.acquisitionDataStore.data.first() }.getOrNull()

        val fromDisk = prefs?.let {
            AcquisitionTriple(
                source = it[KEY_SOURCE].orEmpty(),
                medium = it[KEY_MEDIUM].orEmpty(),
                campaign = it[KEY_CAMPAIGN].orEmpty(),
            ).takeUnless { triple -> triple.isEmpty }
        }

        // Only a past run that finished the referrer stored true here; only then is the referrer
        // read skipped.
        val readAlready = prefs?.get(KEY_REFERRER_DONE) == true

        synchronized(lock) {
            // The saved triple is treated as current and anything offered before start as
            // incoming, so a real campaign from an early launch URI beats a saved (direct) entry.
            resolved = AcquisitionResolver.prefer(fromDisk, resolved)
            if (readAlready) referrerDone = true
        }
        diskLoaded.complete(Unit)
        if (readAlready) {
            referrerReady.complete(Unit)
            return
        }
        readInstallReferrer()
    }

    /** Non-blocking hand-off for launch URIs. */
    fun offerUri(uri: Uri?) = offerQuery(uri?.encodedQuery)

    /**
     * The triple to spend on a fresh registration, or null without analytics opt-in.
     * If the install referrer is still pending, waits for it at most
     * [REFERRER_WAIT_MS] before answering with whatever has been resolved.
     */
    suspend fun forRegistration(analyticsOptIn: Boolean): AcquisitionTriple? {
        if (!analyticsOptIn) return null
        if (!referrerReady.isCompleted) {
            withTimeoutOrNull(REFERRER_WAIT_MS) { referrerReady.await() }
        }
        // Read under the lock, because the referrer callback may still write resolved after a wait
        // that timed out.
        val snapshot = synchronized(lock) { resolved }
        return AcquisitionResolver.forRegistration(
            analyticsOptIn = true,
            resolved = snapshot,
        )
    }

    private fun offerQuery(raw: String?) {
        val triple = AcquisitionResolver.fromQuery(raw) ?: return
        synchronized(lock) {
            resolved = AcquisitionResolver.prefer(resolved, triple)
        }
        scope.launch {
            // Waits until start has merged the saved triple; without this an early URI could
            // overwrite that triple before it was ever read.
            diskLoaded.await()
            persist()
        }
    }

    private fun readInstallReferrer() {
        val client = try {
            InstallReferrerClient.newBuilder(context).build()
        } catch (e: Exception) {
            // Referrer client unavailable; treat the referrer as done.
            finishReferrer(success = true)
            return
        }
        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // If fetching the details fails, the result is null, which
                                // offerQuery ignores, and the referrer still counts as done.
                                val raw = runCatching { client.installReferrer.installReferrer }
                                    .getOrNull()
                                offerQuery(raw)
                                finishReferrer(success = true)
                            }
                            // These two codes mark the referrer done like OK; any other code
                            // leaves referrerDone false, so the next start tries again.
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR,
                            -> finishReferrer(success = true)
                            else -> finishReferrer(success = false)
                        }
                    } finally {
                        runCatching { client.endConnection() }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() { }
            })
        } catch (e: Exception) {
            // If the connection cannot even start, the referrer is marked done, so later starts do
            // not try again.
            runCatching { client.endConnection() }
            finishReferrer(success = true)
        }
    }

    private fun finishReferrer(success: Boolean) {
        synchronized(lock) {
            if (success) referrerDone = true
        }
        // referrerReady completes on success and on failure, so forRegistration stops waiting
        // either way.
        if (!referrerReady.isCompleted) referrerReady.complete(Unit)
        if (success) scope.launch { persist() }
    }

    private suspend fun persist() {
        // One save runs at a time, and each copies the newest state only after taking the mutex,
        // so the last write holds the latest state.
        persistMutex.withLock {
            val snapshot: Pair<AcquisitionTriple?, Boolean>
            // edit suspends, so the state is copied under the monitor and written outside it.
            synchronized(lock) {
                snapshot = resolved to referrerDone
            }
            val (triple, done) = snapshot
            context.acquisitionDataStore.edit { prefs ->
                if (triple == null || triple.isEmpty) {
                    prefs.remove(KEY_SOURCE)
                    prefs.remove(KEY_MEDIUM)
                    prefs.remove(KEY_CAMPAIGN)
                } else {
                    prefs[KEY_SOURCE] = triple.source
                    prefs[KEY_MEDIUM] = triple.medium
                    prefs[KEY_CAMPAIGN] = triple.campaign
                }
                // The flag is written on every save, so a triple saved before the referrer
                // finished is stored with false.
                prefs[KEY_REFERRER_DONE] = done
            }
        }
    }

    private companion object {
        val KEY_SOURCE: Preferences.Key<String> = stringPreferencesKey("source")
        val KEY_MEDIUM: Preferences.Key<String> = stringPreferencesKey("medium")
        val KEY_CAMPAIGN: Preferences.Key<String> = stringPreferencesKey("campaign")
        val KEY_REFERRER_DONE: Preferences.Key<Boolean> = booleanPreferencesKey("referrer_done")

        const val REFERRER_WAIT_MS = 2000L
    }
}
