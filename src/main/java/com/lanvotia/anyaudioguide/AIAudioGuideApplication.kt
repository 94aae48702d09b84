/*
 * Starts process-wide background work when the app is created. It first installs the network crash
 * guard, turns analytics collection off and clears the crash-report account. It then launches
 * coroutines on one IO scope that follow the guide-language and sign-in flows. Language changes
 * set the app locale and seed the bundled English speech pack. Later changes also release the
 * short speech engine and restart pack downloads. Sign-in state sets analytics consent, the
 * crash-report account, config refresh and pack downloads. Foreground and background moves trigger
 * update checks, reminder catch-up and clearing of the reauth token.
 */
package com.lanvotia.anyaudioguide

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.lanvotia.anyaudioguide.analytics.AnalyticsConsent
import com.lanvotia.anyaudioguide.analytics.CrashlyticsUser
import com.lanvotia.anyaudioguide.analytics.NetworkUncaughtGuard
import com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.billing.PlayBillingClient
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.data.realtime.RealtimeSession
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.update.AppUpdateCoordinator
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

@HiltAndroidApp
class AIAudioGuideApplication : Hilt_AIAudioGuideApplication() {

    @Inject lateinit var acquisitionStore: AcquisitionStore
    @Inject lateinit var accountRepository: AccountRepository
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var appSettings: AppSettingsRepository
    @Inject lateinit var clientConfig: ClientConfigRepository
    @Inject lateinit var languagePackCoordinator: LanguagePackCoordinator
    @Inject lateinit var shortSttPackManager: ShortSttPackManager
    @Inject lateinit var guideNotifier: GuideNotifier
    @Inject lateinit var tourReminderScheduler: TourReminderScheduler
    @Inject lateinit var appUpdateCoordinator: AppUpdateCoordinator
    @Inject lateinit var playBillingClient: PlayBillingClient
    @Inject lateinit var realtimeSession: RealtimeSession
    @Inject lateinit var sherpaShortSttEngine: com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine

    /**
     * With SupervisorJob, a failing child coroutine does not cancel the others. Nothing here
     * cancels the scope, so its collectors run for the life of the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        NetworkUncaughtGuard.install()
        // Collection starts off, and the account id starts null. The combine and sign-in
        // collectors below set the real values once their flows emit.
        AnalyticsConsent.setCollectionEnabled(this, false)
        CrashlyticsUser.setAccountId(null)
        guideNotifier.ensureChannels()
        realtimeSession.start(appScope)
        // runCatching swallows a failure from start, so it never reaches the scope.
        appScope.launch { runCatching { acquisitionStore.start() } }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Runs each time the app comes to the foreground, including the first launch. The two
            // calls run as separate launches, so one failing or being slow does not hold up the
            // other.
            override fun onStart(owner: LifecycleOwner) {
                appScope.launch { runCatching { appUpdateCoordinator.checkForUpdate(false) } }
                appScope.launch { runCatching { tourReminderScheduler.maybeCatchUp() } }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Cleared on every move to the background, so the token does not carry over to the
                // next foreground session.
                accountRepository.clearReauthToken()
            }
        })
        appScope.launch { tourReminderScheduler.syncFromSettings() }
        appScope.launch {
            appSettings.guideLanguage
                .map { it.code }
                .distinctUntilChanged()
                .collect { code ->
                    AppLocaleController.apply(code)
                    // Runs on the first emission too, so an English user is seeded at startup.
                    // Switching from fr to en seeds again, while a repeated en is filtered out by
                    // distinctUntilChanged.
                    if (code == "en") {
                        runCatching { shortSttPackManager.ensureBundledEnglishSeeded() }
                    }
                }
        }
        // This is a second collector on the same flow. Because drop comes after
        // distinctUntilChanged, it skips only the startup value and then reacts to real changes
        // such as en to de.
        appScope.launch {
            // Only react to language changes after the initial value.
            appSettings.guideLanguage
                .map { it.code }
                .distinctUntilChanged()
                .drop(1)
                .collect { code ->
                    sherpaShortSttEngine.release()
                    // The engine is released even when signed out. Sign-in is read once from the
                    // cached value rather than by waiting on a flow.
                    if (!authRepository.signedInCached.value) return@collect
                    runCatching {
                        languagePackCoordinator.startTwoPhase(code, appSettings.getTtsVoice(), true)
                    }
                }
        }
        appScope.launch {
            // Emits only after both flows have emitted at least once. Deduplicated pairs mean
            // consent is set once per distinct combination.
            combine(
                authRepository.isSignedIn,
                clientConfig.analyticsOptIn,
            ) { signedIn, analyticsOptIn ->
                signedIn to analyticsOptIn
            }
                .distinctUntilChanged()
                .collect { (signedIn, analyticsOptIn) ->
                    AnalyticsConsent.setCollectionEnabled(
                        this@AIAudioGuideApplication,
                        AnalyticsConsent.shouldCollect(signedIn, analyticsOptIn),
                    )
                }
        }
        appScope.launch {
            authRepository.isSignedIn
                .distinctUntilChanged()
                .collect { signedIn ->
                    CrashlyticsUser.setAccountId(if (signedIn) authRepository.currentUserId() else null)
                    if (signedIn) {
                        runCatching { clientConfig.refresh() }
                        // Reads the current language directly, so sign-in starts packs for
                        // whatever is set at that moment. Unlike the language-change path, it
                        // passes no third argument.
                        val lang = appSettings.getGuideLanguage().code
                        runCatching { languagePackCoordinator.startTwoPhase(lang, appSettings.getTtsVoice()) }
                    } else {
                        // Also runs at startup if the first value is false, since
                        // distinctUntilChanged lets the first value through.
                        clientConfig.applyProductImprovementOptIn(false, "sign_out")
                        clientConfig.applyAnalyticsOptIn(false, "sign_out")
                    }
                }
        }
    }
}
